/*
 * Puts the instruction to aim the remote and press a button into the read status view, in the
 * theme text colour, and makes it visible.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView

import com.example.relebot.ui.theme.ThemeColors

internal fun showPlaceButtonPrompt(
    tvReadStatus: TextView,
    controller: IrRemoteSetupDialogController
) {
    tvReadStatus.text = "Наведите пульт на устройство и дождитесь приглашения на экране,\nзатем нажмите кнопку на пульте"
    tvReadStatus.setTextColor(ThemeColors.text(controller.activity))
    tvReadStatus.visibility = View.VISIBLE
}
