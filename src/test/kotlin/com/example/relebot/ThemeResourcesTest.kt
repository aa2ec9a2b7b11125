/*
 * Checks that the app theme resolves the appAccent attribute to the light palette accent colour.
 */
package com.example.relebot

import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeResourcesTest {
    @Test
    fun toolbarInflatesUnderAppThemeAndAttrResolvesToPaletteColour() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ReleBot)
        // MaterialToolbar's constructor checks the theme for the attributes it needs and throws if
        // they are missing, so this line alone tests that the toolbar works under the theme.
        MaterialToolbar(context)
        val value = TypedValue()
        // With resolveRefs true, value.data holds the final colour, not a reference.
        context.theme.resolveAttribute(R.attr.appAccent, value, true)
        assertEquals(ContextCompat.getColor(context, R.color.palette_system_light_accent), value.data)
    }
}
