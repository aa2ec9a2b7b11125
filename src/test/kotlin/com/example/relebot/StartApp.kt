/*
 * Runs MainActivity under Robolectric as a manual run with no assertions. It grants permissions,
 * builds the activity through setup and pumps the main looper for a wall-clock period. It then
 * prints the visible text and switch states and the journal tail, and saves the window as a PNG.
 */
package com.example.relebot

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): not a test. Starts MainActivity as the launcher would, plays the
 * host's part for start.seconds (the main looper runs, the system grants the permissions it
 * asks for), then prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Granted before the activity is built, so its checks during creation already find them
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start.seconds property sets the length, default 20; -Dstart.seconds=5 gives five
        // seconds, and a non-number throws NumberFormatException.
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already queued; the sleep gives background threads time to post
            // more before the next pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("=== What the screen shows ===")
        dump(root)
        println("=== Journal (last lines) ===")
        activity.journalAdapter.snapshotTexts().takeLast(15).forEach { println(it) }
        // createBitmap rejects a zero size, which a window that was never laid out would report,
        // so both sides are kept at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Window written to target/screen.png ===")
    }

    private fun dump(view: View) {
        // Hidden views end the walk for their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views with id 0 or below are unnamed; runCatching returns null for ids that have no
        // resource entry.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when (view) {
            is CompoundButton -> println("[${id ?: "switch"}] ${if (view.isChecked) "on" else "off"} ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("${id?.let { "[$it] " } ?: ""}${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }
}
