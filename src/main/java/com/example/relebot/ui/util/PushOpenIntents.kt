package com.example.relebot.ui.util

import android.content.Context
import android.content.Intent
import com.example.relebot.MainActivity

/**
 * Интент «открыть историю push-уведомлений» для тапа по уведомлению.
 */
object PushOpenIntents {
    const val EXTRA_OPEN_PUSH_HISTORY = "com.example.relebot.OPEN_PUSH_HISTORY"

    /** MainActivity (singleTop) поверх задачи; уже открытый экран получает его в onNewIntent. */
    fun openHistory(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_OPEN_PUSH_HISTORY, true)

    /**
     * True once per intent: the extra is removed, so a recreated activity that gets the same
     * intent back does not open the history again.
     */
    fun consumeOpenHistory(intent: Intent?): Boolean {
        if (intent?.getBooleanExtra(EXTRA_OPEN_PUSH_HISTORY, false) != true) return false
        intent.removeExtra(EXTRA_OPEN_PUSH_HISTORY)
        return true
    }
}
