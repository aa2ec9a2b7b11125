package com.example.relebot.ui.dialog

/**
 * Только один вид диалога одновременно: [Kind] + монотонный номер сессии.
 * [release] освобождает шлюз, только если вид и номер сессии совпадают с активными.
 */
object DialogSessionGate {
    enum class Kind { SCHEDULE, SINGLE, MEASUREMENTS, EVENTS, SIGNALS }

    private val lock = Any()
    private var active: Kind? = null
    private var sessionId: Long = 0L

    /**
     * Returns null while any kind is active, even the same kind. Each success bumps sessionId, so
     * an older session can never release or revive a later one.
     */
    fun tryAcquire(kind: Kind): Long? = synchronized(lock) {
        if (active != null) return null
        active = kind
        sessionId++
        return sessionId
    }

    fun release(kind: Kind, session: Long) {
        synchronized(lock) {
            if (active == kind && sessionId == session) {
                active = null
            }
        }
    }

    fun isAlive(kind: Kind, session: Long): Boolean = synchronized(lock) {
        active == kind && sessionId == session
    }

    /** Любая открытая сессия диалога (между входом и [release]). */
    fun activeKind(): Kind? = synchronized(lock) { active }
}
