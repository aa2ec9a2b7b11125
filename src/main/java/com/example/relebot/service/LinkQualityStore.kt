/*
 * Keeps timings from the latest exchange and uses the last round-trip time to estimate how long a
 * firmware transfer will take.
 */
package com.example.relebot.service

/**
 * Телеметрия последнего обмена.
 */
object LinkQualityStore {
    @Volatile
    var lastRttMs: Long = 0L
        private set

    @Volatile
    var lastTxBytes: Int = 0
        private set

    @Volatile
    var lastRxBytes: Int = 0
        private set

    /**
     * Negative inputs are stored as zero.
     */
    fun record(rttMs: Long, txBytes: Int, rxBytes: Int) {
        lastRttMs = rttMs.coerceAtLeast(0L)
        lastTxBytes = txBytes.coerceAtLeast(0)
        lastRxBytes = rxBytes.coerceAtLeast(0)
    }

    /**
     * Example: 900_000 bytes over Wi-Fi gives 50 + 40 = 90 s, and an unknown size off Wi-Fi gives
     * 210 s. Results are clamped to 60..3600 s.
     */
    fun estimateEtaSec(sizeBytes: Long, preferWifi: Boolean): Long {
        val bytes = sizeBytes.coerceAtLeast(0L)
        val bytesPerSec = if (preferWifi) 18_000L else 2_000L
        val transferSec = if (bytes > 0L) bytes / bytesPerSec else 90L
        val base = if (preferWifi) 40L else 120L
        val rttPenalty = when {
            lastRttMs > 3000L -> 300L
            lastRttMs > 1500L -> 180L
            lastRttMs > 800L -> 60L
            else -> 0L
        }
        return (transferSec + base + rttPenalty).coerceIn(60L, 3600L)
    }
}
