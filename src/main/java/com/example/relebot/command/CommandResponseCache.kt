/*
 * Caches device command responses per key, storing only payloads that
 * DeviceResponseParser.isWriteSuccess accepts, and drops them once the key's TTL has passed. Reads
 * go through peek or load: load returns a fresh cached value, or else has one caller run fetch
 * while other callers for the same key await that caller's CompletableDeferred. A per-key Mutex
 * orders the check and the registration of the in-flight job. forceNextRefresh makes a key miss in
 * peek and makes exactly one later load bypass the cache.
 */
package com.example.relebot.command

import com.example.relebot.domain.parser.DeviceResponseParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Кэш ответов команд (срок конкретного ключа — см. [CommandCacheKeys.ttlMsFor]; [defaultTtlMs] используется,
 * если срок ключа не положительный), in-flight dedup и опциональный force-next-refresh.
 */
class CommandResponseCache(
    private val defaultTtlMs: Long = 120_000L
) {
    /**
     * atMs is the wall-clock time of storing, used by isExpired.
     */
    private data class Entry(
        val payload: String,
        val atMs: Long
    )

    private val cache = ConcurrentHashMap<String, Entry>()
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<String?>>()
    private val keyMutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * While a key is here, peek returns null; put, update or load clears the flag.
     */
    private val forceRefreshKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun peek(key: String): String? {
        if (key in forceRefreshKeys) return null
        val entry = cache[key] ?: return null
        /**
         * Stale or non-cacheable entries are evicted lazily, on read.
         */
        if (isExpired(entry, key) || !isCacheable(entry.payload)) {
            cache.remove(key)
            return null
        }
        return entry.payload
    }

    fun invalidate(key: String) {
        cache.remove(key)
    }

    /** Сохранить ответ в кэш (например, после успешной записи). */
    fun put(key: String, payload: String) {
        if (!isCacheable(payload)) return
        forceRefreshKeys.remove(key)
        cache[key] = Entry(payload, System.currentTimeMillis())
    }

    /**
     * Точечное изменение одной записи кэша (in-place).
     *
     * В отличие от полного [invalidate], связанные записи не вытесняются.
     * Если записи ещё нет или она «протухла», ничего не обновляет и возвращает `false`.
     */
    fun update(key: String, transform: (JSONObject) -> Unit): Boolean {
        val entry = cache[key] ?: return false
        if (isExpired(entry, key) || !isCacheable(entry.payload)) {
            cache.remove(key)
            return false
        }
        return try {
            val json = JSONObject(entry.payload)
            transform(json)
            val updated = json.toString()
            // A transform that makes the payload non-cacheable returns false and leaves the old
            // entry in place.
            if (!isCacheable(updated)) return false
            forceRefreshKeys.remove(key)
            cache[key] = Entry(updated, System.currentTimeMillis())
            true
        } catch (_: Exception) {
            false
        }
    }

    fun invalidatePrefix(prefix: String) {
        cache.keys.filter { it.startsWith(prefix) }.forEach { cache.remove(it) }
    }

    fun invalidateShell(deviceId: String) {
        CommandCacheKeys.shellKeys(deviceId).forEach { cache.remove(it) }
    }

    fun forceNextRefresh(key: String) {
        cache.remove(key)
        forceRefreshKeys.add(key)
    }

    suspend fun load(key: String, fetch: suspend () -> String?): String? {
        // remove returns true only if the flag was set, and it consumes the flag, so only this one
        // load skips the cache.
        val forceOnce = forceRefreshKeys.remove(key)
        if (!forceOnce) {
            peek(key)?.let { return it }
        }
        val existingJob = inFlight[key]
        // This is an unlocked fast path. If the owner's fetch throws, its waiters receive null,
        // not the exception.
        if (existingJob != null) return existingJob.await()

        val deferred = CompletableDeferred<String?>()
        val mutex = mutexFor(key)

        var valueFromMemory: String? = null
        var inFlightJobToAwait: CompletableDeferred<String?>? = null
        // The check is repeated under the lock because another caller may have filled the cache or
        // registered a job since the unlocked check. This ensures only one caller per key installs
        // its deferred.
        mutex.withLock {
            if (forceOnce) {
                cache.remove(key)
            } else {
                valueFromMemory = peek(key)
            }
            val cached = valueFromMemory
            if (cached == null) {
                val racedJob = inFlight[key]
                if (racedJob != null) {
                    inFlightJobToAwait = racedJob
                } else {
                    inFlight[key] = deferred
                }
            }
        }

        valueFromMemory?.let { return it }
        inFlightJobToAwait?.let { return it.await() }

        // fetch runs outside the lock, so other keys, and waiters on this key, are not blocked by
        // it.
        return try {
            val result = fetch()
            if (result != null && isCacheable(result)) {
                cache[key] = Entry(result, System.currentTimeMillis())
            } else {
                cache.remove(key)
            }
            deferred.complete(result)
            result
        } catch (e: Throwable) {
            cache.remove(key)
            deferred.complete(null)
            throw e
        } finally {
            // The two-argument remove deletes the entry only if it is still this call's deferred.
            inFlight.remove(key, deferred)
        }
    }

    private fun mutexFor(key: String): Mutex = keyMutexes.getOrPut(key) { Mutex() }

    private fun isExpired(entry: Entry, key: String): Boolean {
        // A null TTL means the entry never expires. A TTL of 0 falls back to defaultTtlMs: with
        // the default of 120000, an entry stored at 1000 expires once the time reaches 121000.
        val ttl = CommandCacheKeys.ttlMsFor(key) ?: return false
        val effectiveTtl = if (ttl > 0L) ttl else defaultTtlMs
        return System.currentTimeMillis() - entry.atMs >= effectiveTtl
    }

    private fun isCacheable(payload: String): Boolean = DeviceResponseParser.isWriteSuccess(payload)
}
