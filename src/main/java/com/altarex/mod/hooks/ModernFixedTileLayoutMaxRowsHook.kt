package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

/**
 * Same grid enforcement as ModernFixedTileLayoutResourcesHook, attached to a different method.
 */
class ModernFixedTileLayoutMaxRowsHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val tileLayout = param.thisObject ?: return
        ControlCenterHooks.enforceConnectivityGrid(tileLayout)
    }
}
