/*
 * After the hooked method runs, reapplies the connectivity grid to the tile layout, unless
 * cc_ios_connectivity is off or there is no instance.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class ModernFixedTileLayoutResourcesHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val tileLayout = param.thisObject ?: return
        ControlCenterHooks.enforceConnectivityGrid(tileLayout)
    }
}
