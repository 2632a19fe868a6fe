package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

/**
 * Same grid enforcement as ModernFixedTileLayoutHook1, attached to a different method.
 */
class ModernFixedTileLayoutHook4 : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val tileLayout = param.thisObject ?: return
        ControlCenterHooks.hookModernFixedTileLayoutEnforceGridDimensions(tileLayout)
    }
}
