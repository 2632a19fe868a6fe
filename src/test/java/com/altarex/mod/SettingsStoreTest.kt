/*
 * Checks that SettingsStore and the hook-side readers agree on one preferences file. The hook side
 * is HookConfig and BatteryHook.modulePrefs. The tests cover migrating a legacy key, keeping the
 * two glass styles exclusive, and reading conflicting or out-of-range stored values. Before each
 * test the bridge's directory property points at the app's shared_prefs, and it is cleared
 * afterwards. A test that needs stored values writes the XML file itself and then builds a fresh
 * store.
 */
package com.altarex.mod

import com.altarex.mod.hooks.BatteryHook
import com.altarex.mod.hooks.modulePrefs
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// SettingsStore writes shared_prefs/moto_launcher_tweaks.xml in the app's data dir; the hooks'
// prefs bridge is pointed at that same directory.
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sharedPrefs = File(context.applicationInfo.dataDir, "shared_prefs")
    /**
     * A getter, so each read goes through the bridge as it is set at that moment rather than at
     * construction.
     */
    private val prefs get() = BatteryHook.modulePrefs

    @Before
    fun pointBridgeAtAppPrefs() {
        // Must be set before any test reads prefs, or the bridge would look in another directory.
        System.setProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY, sharedPrefs.path)
    }

    @After
    fun clearPrefsDir() {
        System.clearProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY)
    }

    /**
     * Writes a whole SharedPreferences XML map, one entry element per line, replacing any earlier
     * file.
     */
    private fun writeFile(vararg entries: String) {
        sharedPrefs.mkdirs()
        File(sharedPrefs, "moto_launcher_tweaks.xml")
            .writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n${entries.joinToString("\n")}\n</map>\n")
    }

    @Test
    fun legacyHidePercentBecomesTheHiddenPercentStyleTheBatteryHookReads() {
        writeFile("<boolean name=\"sb_hide_battery_percent\" value=\"true\" />")

        // Nothing but construction happens before the asserts, so the migration runs when the
        // store is built.
        val store = SettingsStore(context)

        assertEquals("HIDDEN", store.batteryPercentStyle)
        // The default here is true, so reading false means the legacy key was stored as false.
        assertFalse(prefs.getBoolean("sb_hide_battery_percent", true))
        assertEquals(
            HookConfig.BatteryPercentStyle.HIDDEN,
            HookConfig.BatteryPercentStyle.fromKey(prefs.getString("battery_percent_style", "SYSTEM")),
        )
    }

    @Test
    fun enablingOneGlassStyleTurnsTheOtherOffForTheDockHooks() {
        val store = SettingsStore(context)

        // Setting liquid glass on the cover dock turns its frost off in the file the hooks read.
        store.coverDockFrost = true
        assertTrue(HookConfig.isCoverDockFrostEnabled(prefs))
        store.coverDockLiquidGlass = true
        assertFalse(HookConfig.isCoverDockFrostEnabled(prefs))
        assertTrue(HookConfig.isCoverDockLiquidGlassEnabled(prefs))

        // The order matters: the style set last wins, so frost ends on and liquid glass off.
        store.mainDockLiquidGlass = true
        store.mainDockFrost = true
        assertTrue(HookConfig.isMainDockFrostEnabled(prefs))
        assertFalse(HookConfig.isMainDockLiquidGlassEnabled(prefs))
    }

    @Test
    fun storedConflictsAndOutOfRangeValuesReadTheSameInTheStoreAndTheHooks() {
        writeFile(
            "<boolean name=\"cover_dock_frost\" value=\"true\" />",
            "<boolean name=\"cover_dock_liquid_glass\" value=\"true\" />",
            "<boolean name=\"main_dock_frost\" value=\"true\" />",
            "<boolean name=\"main_dock_liquid_glass\" value=\"true\" />",
            "<int name=\"cover_dock_height_percent\" value=\"130\" />",
            "<int name=\"cover_dock_size_percent\" value=\"80\" />",
        )

        val store = SettingsStore(context)

        // Both styles are stored as on for each dock, and frost reads as off in the store and in
        // the hooks alike.
        assertEquals(listOf(false, false), listOf(store.coverDockFrost, store.mainDockFrost))
        assertEquals(
            listOf(false, false),
            listOf(HookConfig.isCoverDockFrostEnabled(prefs), HookConfig.isMainDockFrostEnabled(prefs)),
        )
        // A stored 130 reads as 100 on both sides, while an in-range 80 reads back unchanged.
        assertEquals(listOf(100, 80), listOf(store.coverDockHeightPercent, store.coverDockSizePercent))
        assertEquals(
            listOf(100, 80),
            listOf(HookConfig.coverDockHeightPercent(prefs), HookConfig.coverDockSizePercent(prefs)),
        )
    }
}
