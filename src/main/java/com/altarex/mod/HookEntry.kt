package com.altarex.mod

import android.util.Log

import com.altarex.mod.hooks.BatteryServiceHook
import com.altarex.mod.hooks.ControlCenterHooks
import com.altarex.mod.hooks.CoverDockHook
import com.altarex.mod.hooks.FolderGlassHook
import com.altarex.mod.hooks.FolderPreviewHook
import com.altarex.mod.hooks.LockClockGlass
import com.altarex.mod.hooks.LockClockHook
import com.altarex.mod.hooks.LockClockScaleHook
import com.altarex.mod.hooks.LockEdgeCameraHook
import com.altarex.mod.hooks.LockIndicatorHook
import com.altarex.mod.hooks.LockPinAutoConfirmHook
import com.altarex.mod.hooks.LockShortcutHook
import com.altarex.mod.hooks.MainDockGlassHook
import com.altarex.mod.hooks.MediaArtworkBrightnessHook
import com.altarex.mod.hooks.MotoWidgetClockGlassHook
import com.altarex.mod.hooks.NotificationMediaFrostHook
import com.altarex.mod.hooks.SilentNotificationHook
import com.altarex.mod.hooks.StatusBarHooks
import com.altarex.mod.hooks.WidgetResizeHook
import com.torsazo.yukihookapi.hook.factory.encase
import com.torsazo.yukihookapi.hook.xposed.proxy.IYukiHookXposedInit

/**
 * The module's hook entry: each target package loads only its own hookers, because several of them
 * hook framework classes (View, ImageView, LayoutInflater ...) and so touch every view of the
 * process they are loaded into.
 *
 * It writes the lines ScopeDetector's logcat fallback looks for: a scope marker when a package starts
 * loading, and a settings-loaded line once its hookers are loaded.
 */
object HookEntry : IYukiHookXposedInit {

    private const val TAG = "AltaRexMod"
    private const val SCOPE_TAG = "AltaRexModScope"
    private const val SYSTEM_UI_PACKAGE = "com.android.systemui"

    override fun onHook() = encase {
        loadApp(LauncherHooker.TARGET_PACKAGE) {
            Log.i(SCOPE_TAG, "scope=${LauncherHooker.TARGET_PACKAGE}")
            val prefs = prefs("moto_launcher_tweaks")
            LauncherHooker.install(this, prefs)
            loadHooker(WidgetResizeHook)
            loadHooker(FolderPreviewHook)
            loadHooker(CoverDockHook)
            loadHooker(MainDockGlassHook)
            loadHooker(FolderGlassHook)
            loadHooker(MotoWidgetClockGlassHook)
            Log.i(TAG, "Settings loaded: hide_labels=${HookConfig.safeGetBoolean(prefs, "hide_labels", false)}")
        }
        loadApp(SYSTEM_UI_PACKAGE) {
            Log.i(SCOPE_TAG, "scope=$SYSTEM_UI_PACKAGE")
            loadHooker(StatusBarHooks)
            loadHooker(ControlCenterHooks)
            loadHooker(SilentNotificationHook)
            // NotificationMediaFrostHook calls into MediaArtworkBrightnessHook, so both load here.
            loadHooker(NotificationMediaFrostHook)
            loadHooker(MediaArtworkBrightnessHook)
            loadHooker(LockClockHook)
            loadHooker(LockClockScaleHook)
            loadHooker(LockClockGlass)
            loadHooker(LockIndicatorHook)
            loadHooker(LockShortcutHook)
            loadHooker(LockEdgeCameraHook)
            loadHooker(LockPinAutoConfirmHook)
            Log.i(TAG, "SystemUI settings loaded")
        }
        loadSystem {
            Log.i(SCOPE_TAG, "scope=android")
            loadHooker(BatteryServiceHook)
            Log.i(TAG, "System framework settings loaded")
        }
    }
}
