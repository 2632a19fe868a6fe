/*
 * After the hooked method, with cc_swap_sliders on or unset, fixes the volume slider's margin and
 * then reorders the sliders.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class QsModernPanelVolumeViewHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.fixVolumeMargin(panel)
        ControlCenterHooks.reorderSliders(panel)
    }
}
