/*
 * Repositions the airplane button after a hooked layout method runs, while the cc_ios_connectivity
 * preference is on (default true). Failures are logged, not rethrown.
 */
package com.altarex.mod.hooks

import android.view.ViewGroup
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook

class ModernFixedTileLayoutConnectivityHook(
    private val layoutClass: Class<*>,
    private val hooks: ControlCenterHooks
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        runCatching {
            // isInstance is false for null, so the ViewGroup cast only runs on an actual instance
            // of layoutClass.
            if (layoutClass.isInstance(param.thisObject) &&
                hooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) {
                hooks.layoutAirplaneButton(param.thisObject as ViewGroup)
            }
        }.onFailure { ErrorLogger.log("MotoControlCenterHooks", "Connectivity layout update failed", it) }
    }
}
