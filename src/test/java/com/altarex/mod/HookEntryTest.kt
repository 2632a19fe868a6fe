/*
 * Robolectric tests that drive the generated Xposed entry point the way the framework does:
 * initZygote once per test, then handleLoadPackage for each package, capturing both Android log
 * output and stdout. They check which hookers each scoped package loads and which log lines it
 * writes. They also check that another package produces no output at all, and that a value written
 * through SettingsStore changes what a SystemUI hooker does. The prefs directory property points
 * the module's preference reader at the test app's own shared_prefs folder.
 */
package com.altarex.mod

import com.altarex.mod.hooks.HookHarness
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HookEntryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val entry = HookEntry_YukiHookXposedInit()

    @Before
    fun setUp() {
        // Pointing the prefs directory here lets values written by SettingsStore in the test app
        // be read back by the hookers.
        System.setProperty(
            YukiHookPrefsBridge.PREFS_DIR_PROPERTY,
            File(context.applicationInfo.dataDir, "shared_prefs").path
        )
        entry.initZygote(IXposedHookZygoteInit.StartupParam())
    }

    @After
    fun tearDown() {
        System.clearProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY)
    }

    /** Loads the module into one package as the framework does; returns the module's and the Xposed log. */
    private fun load(packageName: String): String {
        // Clearing first keeps one load's log lines out of the next load's result.
        ShadowLog.clear()
        val xposedLog = HookHarness.stdout {
            entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().also {
                it.packageName = packageName
                it.processName = packageName
                it.classLoader = context.classLoader
            })
        }
        // Each Android log entry becomes "tag: message", and the stdout capture follows after a
        // newline, so a load that logs nothing yields just "\n".
        return ShadowLog.getLogs().joinToString("\n") { "${it.tag}: ${it.msg}" } + "\n" + xposedLog
    }

    private fun loadedHookers(log: String) =
        Regex("loading hooker (\\w+)").findAll(log).map { it.groupValues[1] }.toList()

    @Test
    fun eachScopePackageLoadsOnlyItsOwnHookers() {
        val launcher = load("com.motorola.launcher3")
        assertEquals(
            listOf("WidgetResizeHook", "FolderPreviewHook", "CoverDockHook", "MainDockGlassHook",
                "FolderGlassHook", "MotoWidgetClockGlassHook"),
            loadedHookers(launcher)
        )
        // A failed hook is logged while the remaining launcher hookers still load.
        assertTrue(launcher.contains("Failed to hook InvariantDeviceProfile(Context)"))
        assertTrue(launcher.contains("AltaRexModScope: scope=com.motorola.launcher3"))
        assertTrue(launcher.contains("AltaRexMod: Settings loaded: hide_labels=false"))
        assertFalse(launcher.contains("com.android.systemui"))

        val systemUi = load("com.android.systemui")
        val systemUiHookers = loadedHookers(systemUi)
        assertTrue(systemUiHookers.containsAll(listOf("StatusBarHooks", "ClockHook", "ControlCenterHooks",
            "SilentNotificationHook", "NotificationMediaFrostHook", "MediaArtworkBrightnessHook", "LockClockHook",
            "LockClockScaleHook", "LockClockGlass", "LockIndicatorHook", "LockShortcutHook", "LockEdgeCameraHook",
            "LockPinAutoConfirmHook")))
        // No SystemUI hooker may also load in the launcher, and BatteryServiceHook belongs only to
        // the framework scope.
        assertFalse(systemUiHookers.any { it in loadedHookers(launcher) || it == "BatteryServiceHook" })
        assertFalse(systemUi.contains("launcher3"))
        assertTrue(systemUi.contains("class com.android.systemui.statusbar.policy.Clock not found"))
        assertTrue(systemUi.contains("AltaRexModScope: scope=com.android.systemui"))
        assertTrue(systemUi.contains("AltaRexMod: SystemUI settings loaded"))

        val framework = load("android")
        assertEquals(listOf("BatteryServiceHook"), loadedHookers(framework))
        assertTrue(framework.contains("AltaRexModScope: scope=android"))
        assertTrue(framework.contains("AltaRexMod: System framework settings loaded"))

        // A package outside the scope gives only the joining newline: no log entry and nothing on
        // stdout.
        assertEquals("\n", load("com.android.settings"))
    }

    @Test
    fun settingWrittenBySettingsStoreReachesHooker() {
        // Written through the app's own settings store, so the test covers the whole path from the
        // settings screen's storage to the hooker.
        SettingsStore(context).sbShowSeconds = false

        // ClockHook reads sb_show_seconds through prefs("moto_launcher_tweaks") and hooks the clock only when on.
        val systemUi = load("com.android.systemui")
        assertTrue(systemUi.contains("loading hooker ClockHook"))
        // With seconds off, ClockHook loads but never looks up the Clock class, so the not-found
        // line seen in the scope test is absent.
        assertFalse(systemUi.contains("com.android.systemui.statusbar.policy.Clock"))
    }
}
