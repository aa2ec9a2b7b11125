package com.example.relebot.command

import java.util.concurrent.CancellationException

/**
 * Пробрасывает [CancellationException] дальше; остальные исключения не трогает.
 */
fun Throwable.rethrowIfCancellation() {
    // Lets catch-all handlers keep coroutine cancellation propagating instead of absorbing it.
    if (this is CancellationException) throw this
}
