/*
 * Tests ControlCenterHooks' helpers and the quick-settings panel inflate hook against small view
 * classes. The tile-spec match, dp conversion and airplane button helpers are called directly. The
 * slider swap runs QsModernPanelContainerInflateHook's after callback through HookHarness.call.
 * Its setting comes from the harness's SettingsStore, which writes the file the hooker reads.
 */
package com.altarex.mod.hooks

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import de.robv.android.xposed.XC_MethodHook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ControlCenterHooksTest {
    /**
     * The rule points the prefs bridge at the app's shared_prefs and creates the store before each
     * test.
     */
    @get:Rule internal val hooks = HookHarness()
    private val context = hooks.context

    // Stand-ins for SystemUI objects: only the members the hooks read.
    class Tile(private val spec: String) {
        fun getTileSpec() = spec
    }
    class BrightnessSliderView(context: Context) : FrameLayout(context)
    class VolumeSliderView(context: Context) : FrameLayout(context)
    class Panel(context: Context) : FrameLayout(context) {
        @JvmField val mSeekBarContainer = LinearLayout(context)
    }
    /**
     * The panel is held as Any, so the hook has to follow the field by name.
     */
    class PanelContainer(@JvmField val mQSModernPanel: Any)

    @Test
    fun tileSpecMatchesWholeNamesIgnoringCase() {
        assertEquals("rotation", ControlCenterHooks.safeTileSpec(Tile("rotation")))
        /**
         * Matching ignores case and accepts any of the given names.
         */
        assertTrue(ControlCenterHooks.isTileSpec(Tile("WiFi"), "internet", "wifi"))
        /**
         * Only a whole spec matches, so a longer spec that merely starts with "wifi" does not.
         */
        assertFalse(ControlCenterHooks.isTileSpec(Tile("wifi_calling"), "wifi"))
        // An object without a spec matches nothing.
        assertNull(ControlCenterHooks.safeTileSpec(Any()))
        assertFalse(ControlCenterHooks.isTileSpec(Any(), "airplane"))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpToPxScalesByDensityAndRounds() {
        // xxhdpi means density 3: 8 dp gives 24 px, and 2.5 dp gives 7.5, which rounds to 8.
        assertEquals(24, ControlCenterHooks.dpToPx(context.resources, 8f))
        assertEquals(8, ControlCenterHooks.dpToPx(context.resources, 2.5f))
    }

    @Test
    fun swapSlidersPutsVolumeFirstOnlyWhenOn() {
        // The hooker reads the settings file the settings app writes.
        val store = hooks.store
        // Both settings run on new views each pass, so the off pass cannot inherit the swap.
        for (on in listOf(true, false)) {
            store.ccSwapSliders = on
            val panel = Panel(context)
            val brightness = BrightnessSliderView(context)
            val volume = VolumeSliderView(context)
            panel.mSeekBarContainer.addView(brightness, LinearLayout.LayoutParams(10, 10))
            // Only the second slider has a start margin, so the test can see where the gap goes.
            panel.mSeekBarContainer.addView(volume, LinearLayout.LayoutParams(10, 10).apply { marginStart = 12 })
            afterHooked(QsModernPanelContainerInflateHook(), PanelContainer(panel))
            val first: View = if (on) volume else brightness
            val second: View = if (on) brightness else volume
            assertEquals(listOf(first, second), listOf(0, 1).map(panel.mSeekBarContainer::getChildAt))
            // The gap before the second slider moves with the swap.
            assertEquals(0, (first.layoutParams as LinearLayout.LayoutParams).marginStart)
            assertEquals(12, (second.layoutParams as LinearLayout.LayoutParams).marginStart)
        }
    }

    @Test
    fun airplaneButtonIsCreatedOnceAndTakesTheFourthCell() {
        val layout = FrameLayout(context)
        val tiles = List(3) { View(context) }
        tiles.forEach(layout::addView)
        // A second call returns the same view, and the layout ends up with exactly one button
        // child.
        val button = ControlCenterHooks.getOrCreateAirplaneButton(layout)
        assertSame(button, ControlCenterHooks.getOrCreateAirplaneButton(layout))
        assertEquals(1, (0 until layout.childCount).count { layout.getChildAt(it) is ControlCenterHooks.AirplaneModeButtonView })

        // Cells of 100 px in a 2×2 grid: tiles at (0,0), (100,0) and (0,100).
        tiles[0].layout(0, 0, 100, 100)
        tiles[1].layout(100, 0, 200, 100)
        tiles[2].layout(0, 100, 100, 200)
        // Exactly 100 px each way, so the button is one cell in size.
        val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        button.measure(exactly, exactly)
        ControlCenterHooks.layoutAirplaneButton(layout)
        // The button fills the free fourth cell, from (100,100) to (200,200).
        assertEquals(listOf(100, 100, 200, 200), listOf(button.left, button.top, button.right, button.bottom))
    }

    /** Calls the callback the way the framework does after the hooked method. */
    private fun afterHooked(hook: XC_MethodHook, thisObject: Any) =
        HookHarness.call(hook, "afterHookedMethod", XC_MethodHook.MethodHookParam().apply { this.thisObject = thisObject })
}
