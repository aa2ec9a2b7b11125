/*
 * Gathers Roz switch toggles into one pending set and restarts a quiet-period timer on each
 * toggle. When the timer fires, it sends only the entries that differ from the confirmed state, in
 * a single request. While that request is pending, new toggles are refused and shown in their old
 * position. The collecting and inFlight flags drive isBusy and decide when the start and finish
 * callbacks fire. cancelPending drops the unsent set but leaves a request already sent to finish.
 */
package com.example.relebot.ui

import com.example.relebot.Device
import com.example.relebot.domain.model.RozResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Один debounce на все Roz-[Switch] у текущего [Device]: global lock после отправки,
 * сбор изменений в окне тишины, один запрос на пачку.
 */
class RozSwitchBatchController(
    private val scope: CoroutineScope,
    private val debounceMs: Long = 2_000L,
    private val getDevice: () -> Device?,
    private val getConfirmedRoz: () -> List<Int>,
    private val setSwitchesInteractive: (Boolean) -> Unit,
    private val revertSwitchVisual: (zeroBasedIndex: Int, visuallyChecked: Boolean) -> Unit,
    private val onCollectStarted: () -> Unit,
    private val onBatchFinished: () -> Unit,
    private val sendBatch: suspend (Device, List<Pair<Int, Int>>) -> RozResult?,
    private val onSuccess: (RozResult) -> Unit,
    private val onFailure: (List<Int>) -> Unit
) {
    private var debounceJob: Job? = null
    private var collecting = false
    private var inFlight = false
    /**
     * Maps a zero-based switch index to 1 or 0; a repeat toggle of the same switch overwrites the
     * earlier value and keeps its first insertion position.
     */
    private val desired = LinkedHashMap<Int, Int>()

    fun isBusy(): Boolean = collecting || inFlight

    /**
     * @return true, если событие принято батчем; false — во время ожидания отклика на пачку
     *   (переключатель визуально возвращается в прежнее положение).
     */
    fun onUserToggle(index: Int, isOn: Boolean): Boolean {
        if (inFlight) {
            revertSwitchVisual(index, !isOn)
            return false
        }
        desired[index] = if (isOn) 1 else 0
        if (!collecting) {
            collecting = true
            onCollectStarted()
        }
        // Each toggle restarts the window, so the batch goes out only after debounceMs with no
        // further toggles.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(debounceMs)
            flush()
        }
        return true
    }

    fun cancelPending() {
        debounceJob?.cancel()
        debounceJob = null
        desired.clear()
        if (collecting && !inFlight) {
            collecting = false
            onBatchFinished()
        }
    }

    private suspend fun flush() {
        val device = getDevice()
        val confirmed = getConfirmedRoz()
        // For example, desired {0→1, 2→0} with confirmed [1,1,1] drops index 0, which is
        // unchanged, and yields [(3,0)]. An index past the confirmed list is always sent.
        val batch = desired.entries
            .map { (i, v) -> i to v }
            .mapNotNull { (i, v) ->
                val c = confirmed.getOrNull(i)
                if (c != null && c == v) {
                    null
                } else {
                    (i + 1) to v
                }
            }
        desired.clear()
        // A batch where nothing changed still ends collection and fires onBatchFinished, so the UI
        // leaves its collecting state.
        if (device == null || batch.isEmpty()) {
            collecting = false
            onBatchFinished()
            return
        }

        inFlight = true
        collecting = false
        setSwitchesInteractive(false)
        try {
            val res = sendBatch(device, batch)
            // The reply is no longer in flight, so the switches take the state the callbacks apply.
            inFlight = false
            if (res != null) {
                onSuccess(res)
            } else {
                // The pre-send confirmed list is passed so the failure handler can restore those
                // states.
                onFailure(confirmed)
            }
        } finally {
            // Runs even if sendBatch throws or is cancelled, so the switches never stay disabled.
            inFlight = false
            setSwitchesInteractive(true)
            onBatchFinished()
        }
    }
}
