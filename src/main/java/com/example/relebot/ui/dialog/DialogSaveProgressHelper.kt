/*
 * Makes a progress view visible, then on a later UI pass scrolls it fully on screen; a null view
 * is ignored.
 */
package com.example.relebot.ui.dialog

import android.graphics.Rect
import android.view.View

object DialogSaveProgressHelper {

    fun showAndReveal(progress: View?) {
        val p = progress ?: return
        p.visibility = View.VISIBLE
        p.post {
            if (!p.isAttachedToWindow) return@post
            // A zero size before measuring becomes 1 pixel.
            val rw = p.width.coerceAtLeast(1)
            val rh = p.height.coerceAtLeast(1)
            p.requestRectangleOnScreen(Rect(0, 0, rw, rh), true)
        }
    }
}
