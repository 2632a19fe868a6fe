/*
 * Unit tests for HookConfig's plain helpers: range coercions, enum lookup by stored key, and the
 * safe preference readers. Some coercions swap an out-of-range value for the caller's default,
 * while others clamp it to the nearest bound. The readers are checked both with null prefs and
 * with a prefs directory that holds no file.
 */
package com.altarex.mod

import com.altarex.mod.hooks.ClockHook
import com.altarex.mod.hooks.modulePrefs
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.nio.file.Files

class HookConfigTest {
    @After
    fun clearPrefsDir() {
        // Clearing after every test keeps the empty directory set by the missing-file test from
        // reaching tests that run later.
        System.clearProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY)
    }

    @Test
    fun defaultTakingCoercionsKeepTheBoundsAndReplaceValuesPastThemWithTheDefault() {
        // Grid bounds 4 and 10 pass through unchanged, while 3 and 11 fall outside and become the
        // default 6.
        assertEquals(listOf(4, 10, 6, 6), listOf(4, 10, 3, 11).map { HookConfig.coerceGridValue(it, 6) })
        assertEquals(listOf(50, 100, 100, 100), listOf(50, 100, 49, 101).map { HookConfig.coerceCoverDockHeightPercent(it, 100) })
        assertEquals(listOf(50, 100, 90, 90), listOf(50, 100, 49, 101).map { HookConfig.coerceCoverDockPercent(it, 90) })
        // The one-argument form CoverDockHook uses falls back to 100.
        assertEquals(100, HookConfig.coerceCoverDockWidthPercent(49))
        assertEquals(75, HookConfig.coerceCoverDockWidthPercent(75))
    }

    @Test
    fun clampingCoercionsKeepTheBoundsAndClampValuesPastThem() {
        val cases = mapOf(
            HookConfig::coerceCcBackgroundBlur to listOf(0, 100),
            HookConfig::coerceLockClockSize to listOf(50, 150),
            HookConfig::coerceLockShortcutSize to listOf(50, 150),
            HookConfig::coerceLockPinLength to listOf(4, 16),
            HookConfig::coerceChargeLimit to listOf(50, 100),
        )
        cases.forEach { (coerce, bounds) ->
            val (min, max) = bounds
            // For the clock size bounds 50..150, inputs 49 and 151 come back as 50 and 150, unlike
            // the default-taking coercions above.
            assertEquals(listOf(min, max, min, max), listOf(min, max, min - 1, max + 1).map(coerce))
        }
    }

    @Test
    fun fromKeyGivesTheStoredEntryAndSystemForUnknownOrMissingKeys() {
        assertEquals(HookConfig.BatteryPercentStyle.IN_ICON, HookConfig.BatteryPercentStyle.fromKey("IN_ICON"))
        // Null, empty and unrecognised keys, circle included, all map to SYSTEM in each of the
        // three enums.
        listOf(null, "", "circle", "UNKNOWN").forEach { key ->
            assertEquals(HookConfig.BatteryIconStyle.SYSTEM, HookConfig.BatteryIconStyle.fromKey(key))
            assertEquals(HookConfig.BatteryPercentStyle.SYSTEM, HookConfig.BatteryPercentStyle.fromKey(key))
            assertEquals(HookConfig.IconShape.SYSTEM, HookConfig.IconShape.fromKey(key))
        }
    }

    @Test
    fun safeReadersGiveTheDefaultsForNullPrefsAndAMissingPrefsFile() {
        // A fresh empty temp directory makes ClockHook.modulePrefs read from a location that has
        // no prefs file.
        System.setProperty(
            YukiHookPrefsBridge.PREFS_DIR_PROPERTY,
            Files.createTempDirectory("no-prefs").toString(),
        )
        listOf(null, ClockHook.modulePrefs).forEach { prefs ->
            assertEquals(true, HookConfig.safeGetBoolean(prefs, "widget_free_resize", true))
            assertEquals(7, HookConfig.safeGetInt(prefs, "grid_rows", 7))
            assertEquals("SQUARE", HookConfig.safeGetString(prefs, "icon_shape", "SQUARE"))
            // With nothing stored, cover dock stays off and its height falls back to 100.
            assertFalse(HookConfig.isCoverDockEnabled(prefs))
            assertEquals(100, HookConfig.coverDockHeightPercent(prefs))
        }
    }
}
