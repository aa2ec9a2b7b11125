/*
 * Makes concurrent suspend calls that share a string key run the block once, with every other
 * caller awaiting the same result or exception. A lock-free lookup handles the common case, and a
 * mutex-guarded recheck keeps two callers from both registering for the same key. The map entry
 * lives only while the block runs, so a later call with the same key runs the block again.
 */
package com.example.relebot.udp

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UdpSingleFlight {
    private val mutex = Mutex()
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<Any?>>()

    suspend fun <T> runOrJoin(key: String, block: suspend () -> T): T {
        // fast path
        inFlight[key]?.let {
            @Suppress("UNCHECKED_CAST")
            return it.await() as T
        }

        val deferred = CompletableDeferred<Any?>()

        // race-free registration
        val existing = mutex.withLock {
            // The second lookup under the lock catches a deferred registered after the fast-path
            // check; null means this caller won and now owns the block.
            inFlight[key] ?: run {
                inFlight[key] = deferred
                null
            }
        }

        if (existing != null) {
            @Suppress("UNCHECKED_CAST")
            return existing.await() as T
        }

        return try {
            val result = block()
            deferred.complete(result)
            result
        } catch (t: Throwable) {
            // Joiners awaiting this deferred get the same throwable instead of hanging.
            deferred.completeExceptionally(t)
            throw t
        } finally {
            // remove only if still the same deferred
            inFlight.remove(key, deferred)
        }
    }
}
