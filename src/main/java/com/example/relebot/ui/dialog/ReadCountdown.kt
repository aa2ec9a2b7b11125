/*
 * Counts down a 65-second wait for an IR read, updating the status prompt on the main thread,
 * which views require.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import com.example.relebot.ui.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Refreshes the prompt once per second until time runs out or the scope is cancelled.
internal suspend fun runReadCountdown(
    scope: CoroutineScope,
    tvReadStatus: TextView,
    controller: IrRemoteSetupDialogController,
) {
    // Starting at 65, the prompt shows 65 down to 1, so the loop ends after about 65 seconds.
    var secondsLeft = 65
    while (secondsLeft > 0 && scope.isActive) {
        withContext(Dispatchers.Main) {
            tvReadStatus.text = "Наведите пульт, дождитесь приглашения на экране (осталось: $secondsLeft сек)"
            tvReadStatus.setTextColor(ThemeColors.text(controller.activity))
        }
        delay(1000)
        secondsLeft -= 1
    }
}
