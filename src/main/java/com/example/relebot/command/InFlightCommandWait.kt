package com.example.relebot.command

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * Координирует in-flight ожидания команд и их отмену.
 */
class InFlightCommandWait {
    private val lock = Any()
    private val jobs = mutableSetOf<Job>()
    private val lastApiCommandId = AtomicReference<Long?>(null)

    /** Вызывается из [cancelAll], чтобы отменить команду на стороне API. */
    var onCancelApiCommand: (suspend (commandId: Long) -> Unit)? = null

    fun attach(job: Job?) {
        if (job == null) return
        synchronized(lock) { jobs.add(job) }
        // If the job has already finished, the handler runs at once, so finished jobs do not stay
        // in the set.
        job.invokeOnCompletion {
            synchronized(lock) { jobs.remove(job) }
        }
    }

    fun noteApiCommandId(id: Long?) {
        lastApiCommandId.set(id)
    }

    fun clearApiCommandId(id: Long?) {
        // Compared by value: the same id may arrive boxed in another Long.
        lastApiCommandId.getAndUpdate { if (it == id) null else it }
    }

    fun hasInFlight(): Boolean = synchronized(lock) { jobs.any { it.isActive } }

    /**
     * Локально отменяет все корутины ожидания.
     * Если был запомнен id команды API (см. [noteApiCommandId]), дополнительно просим API отменить её.
     *
     * @param apiCancelScope scope, в котором фоновый вызов отмены шлётся на API (handler выполнится
     *   на Dispatchers.IO).
     * @return `true`, если была хотя бы одна отслеживаемая корутина или запомненный id команды API.
     */
    fun cancelAll(apiCancelScope: CoroutineScope? = null): Boolean {
        // getAndSet hands the id to one cancelAll call only, so the API cancel is sent at most
        // once per noted id.
        val pendingApiCommandId = lastApiCommandId.getAndSet(null)
        // Works on a copy so completion handlers can remove jobs while cancellation runs.
        val active = synchronized(lock) { jobs.toList() }
        if (active.isEmpty() && pendingApiCommandId == null) return false
        // Локальная кооперативная отмена корутин ожидания.
        active.forEach { it.cancel(CancellationException("Отменено пользователем")) }
        val handler = onCancelApiCommand
        // Without a scope or handler the id is still consumed and no request is sent.
        if (pendingApiCommandId != null && apiCancelScope != null && handler != null) {
            apiCancelScope.launch(Dispatchers.IO) {
                runCatching { handler(pendingApiCommandId) }
            }
        }
        return true
    }
}

/**
 * Пробрасывает [CancellationException] дальше; остальные исключения не трогает.
 */
fun Throwable.rethrowIfCancellation() {
    // Lets catch-all handlers keep coroutine cancellation propagating instead of absorbing it.
    if (this is CancellationException) throw this
}
