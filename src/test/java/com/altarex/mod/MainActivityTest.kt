/*
 * Robolectric UI tests for the settings activity, covering page navigation and the value each
 * control writes into moto_launcher_tweaks.xml. The helpers click a view and then drain the main
 * looper so posted work finishes, read a stored value straight from the prefs XML, and drag
 * Material sliders with synthetic touch events. The cases cover all switches, the mutually
 * exclusive glass styles, the icon shape spinner, a grid seek bar, sliders dragged past their
 * ends, status bar element order, and the language choice that recreates the activity.
 */
package com.altarex.mod

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its views exist before each
     * test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter rather than a stored value, because the language test recreates the activity and
     * later lookups must reach the new instance.
     */
    private val activity get() = controller.get()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Runs everything queued on the main looper, so effects posted by a click are in place before
     * any assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The value of key in moto_launcher_tweaks.xml, null while not written.
    private fun stored(key: String): String? {
        // Read from disk on every call, so each assertion sees what was actually written rather
        // than an in-memory value.
        val xml = File(activity.applicationInfo.dataDir, "shared_prefs/moto_launcher_tweaks.xml").readText()
        // Matches both forms of stored entry: a value attribute such as value="false" on a
        // boolean, or element text such as ongoing,notifications inside a string tag.
        val match = Regex("""name="$key"(?: value="([^"]*)"|>([^<]*)<)""").find(xml) ?: return null
        // Only one of the two groups matches and the other is empty, so whichever one is filled is
        // returned.
        return match.groupValues[1].ifEmpty { match.groupValues[2] }
    }

    // Drags the slider from its middle to x, as a finger would.
    private fun drag(slider: Slider, x: Float) {
        val time = SystemClock.uptimeMillis()
        // All three events share the slider's vertical centre, so only the x position changes.
        val y = slider.height / 2f
        // A press at the slider's middle, a move to x, then a release at x; all three events carry
        // the same timestamp.
        listOf(
            MotionEvent.ACTION_DOWN to slider.width / 2f,
            MotionEvent.ACTION_MOVE to x,
            MotionEvent.ACTION_UP to x,
        ).forEach { (action, at) ->
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, y, 0))
        }
        idle()
    }

    @Test
    fun navigatesFromHomeToSubPageAndBack() {
        assertEquals(View.VISIBLE, view<View>(R.id.page_home).visibility)
        assertEquals(activity.getString(R.string.app_version_format, BuildConfig.VERSION_NAME), view<TextView>(R.id.text_app_version).text)

        click(R.id.nav_features)
        click(R.id.button_open_lock_screen_settings)
        assertEquals(View.VISIBLE, view<View>(R.id.page_lock_screen).visibility)
        assertEquals(View.GONE, view<View>(R.id.page_features).visibility)
        assertEquals(activity.getString(R.string.section_lock_screen_title), view<TextView>(R.id.text_page_title).text)
        assertTrue(view<View>(R.id.nav_features).isSelected)

        click(R.id.button_back)
        assertEquals(View.VISIBLE, view<View>(R.id.page_features).visibility)
        assertEquals(View.GONE, view<View>(R.id.page_lock_screen).visibility)
        assertEquals(View.GONE, view<View>(R.id.button_back).visibility)
        assertEquals(activity.getString(R.string.page_features_title), view<TextView>(R.id.text_page_title).text)
    }

    @Test
    fun everySwitchWritesItsOwnKey() {
        // Keys are the id without "switch_", except these.
        val keys = mapOf(
            "switch_enable_cover_dock" to "cover_dock_enabled",
            "switch_sb_custom_padding" to "sb_enable_custom_padding",
            "switch_battery_disable_overheat" to "battery_disable_overheat_shutdown",
        )
        val switches = R.id::class.java.fields.filter { it.name.startsWith("switch_") }
        // Fails whenever the number of switch ids changes, so a new switch cannot go untested.
        assertEquals(39, switches.size)
        for (field in switches) {
            val key = keys[field.name] ?: field.name.removePrefix("switch_")
            val switch = view<CompoundButton>(field.getInt(null))
            val before = switch.isChecked
            // If the key is already stored, it must match the switch's shown state; the key
            // doubles as the failure message.
            stored(key)?.let { assertEquals(key, it, before.toString()) }
            switch.performClick()
            // After one click the stored value is the opposite of before, written as the string
            // true or false.
            assertEquals(key, (!before).toString(), stored(key))
        }
    }

    @Test
    fun enablingOneGlassStyleUnchecksItsPartner() {
        // Frost is turned on first so that turning on liquid glass has something to uncheck.
        click(R.id.switch_main_dock_frost)
        click(R.id.switch_main_dock_liquid_glass)
        assertFalse(view<CompoundButton>(R.id.switch_main_dock_frost).isChecked)
        assertEquals("false", stored("main_dock_frost"))
        assertEquals("true", stored("main_dock_liquid_glass"))
    }

    @Test
    fun iconShapeSpinnerStoresTheShapeKey() {
        click(R.id.button_appearance_shortcut)
        // Position 2 of the spinner is expected to be the circle shape.
        view<Spinner>(R.id.spinner_icon_shape).setSelection(2)
        idle()
        assertEquals(HookConfig.IconShape.CIRCLE.key, stored("icon_shape"))
    }

    @Test
    fun gridSeekBarStoresItsValueAndUpdatesTheOverview() {
        // One D-pad right step must leave 7 both stored and shown, and the overview text is
        // formatted from 7 and 6.
        view<SeekBar>(R.id.seek_grid_columns).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("7", stored("grid_columns"))
        assertEquals("7", view<TextView>(R.id.text_grid_columns_value).text)
        assertEquals(activity.getString(R.string.value_grid_format, 7, 6), view<TextView>(R.id.text_overview_grid).text)
    }

    @Test
    fun coverDockSliderStoresItsBoundWhenDraggedPastTheEnd() {
        click(R.id.button_appearance_shortcut)
        val slider = view<Slider>(R.id.slider_cover_dock_height)
        // Dragging to minus one width puts the finger left of the track, so the slider settles on
        // its minimum, which is both stored and shown.
        drag(slider, -slider.width.toFloat())
        assertEquals(HookConfig.COVER_DOCK_HEIGHT_MIN.toString(), stored("cover_dock_height_percent"))
        assertEquals(activity.getString(R.string.cover_dock_percent_format, HookConfig.COVER_DOCK_HEIGHT_MIN), view<TextView>(R.id.text_cover_dock_height_value).text)
    }

    @Test
    fun blurSliderStoresItsBoundWhenDraggedPastTheEnd() {
        click(R.id.button_systemui_shortcut)
        val slider = view<Slider>(R.id.slider_cc_background_blur)
        drag(slider, -slider.width.toFloat())
        assertEquals(HookConfig.CC_BACKGROUND_BLUR_MIN.toString(), stored("cc_background_blur_percent"))
    }

    @Test
    fun statusBarOrderIsStoredAfterAMoveAndAfterReset() {
        click(R.id.button_systemui_shortcut)
        val left = view<RecyclerView>(R.id.recycler_status_left)
        // Moves the first element of the left list; the assertions show clock leaving the left
        // side and ending last on the right.
        left.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_move_status_element).performClick()
        idle()
        assertEquals("ongoing,notifications", stored("sb_left_order"))
        assertEquals("user_switcher,wifi,mobile,battery,clock", stored("sb_right_order"))

        // Reset restores the default split, with clock first on the left.
        click(R.id.button_reset_status_order)
        assertEquals("clock,ongoing,notifications", stored("sb_left_order"))
        assertEquals("user_switcher,wifi,mobile,battery", stored("sb_right_order"))
    }

    @Test
    fun choosingALanguageStoresItAndRecreatesTheActivity() {
        val before = activity
        click(R.id.nav_more)
        // Position 0 is expected to be English, and the choice must yield a new activity whose
        // first locale is en.
        view<Spinner>(R.id.spinner_language).setSelection(0)
        idle()
        assertEquals("en", stored("app_language"))
        assertNotSame(before, activity)
        assertEquals("en", activity.resources.configuration.locales[0].language)
    }
}
