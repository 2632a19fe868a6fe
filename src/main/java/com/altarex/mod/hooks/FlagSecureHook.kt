package com.altarex.mod.hooks

import android.view.WindowManager
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

/**
 * With disable_flag_secure on, windows of the process this is loaded into are added and updated
 * without FLAG_SECURE, so screenshots and recordings of them are no longer blocked. The key is read
 * on every call; with it off the flags pass through unchanged.
 */
object FlagSecureHook : YukiBaseHooker() {
    private const val TAG = "AltaRexMod"

    override fun onHook() {
        runCatching {
            // Every window of the process, activities and dialogs included, reaches the window
            // manager through these two calls with its LayoutParams as the second argument.
            val strip = object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (!HookConfig.safeGetBoolean(modulePrefs, "disable_flag_secure", false)) return
                    val params = param.args.getOrNull(1) as? WindowManager.LayoutParams ?: return
                    params.flags = params.flags and WindowManager.LayoutParams.FLAG_SECURE.inv()
                }
            }
            val global = Class.forName("android.view.WindowManagerGlobal")
            XposedBridge.hookAllMethods(global, "addView", strip)
            XposedBridge.hookAllMethods(global, "updateViewLayout", strip)
        }.onFailure {
            ErrorLogger.log(TAG, "Flag secure hook install failed", it)
        }
    }
}
