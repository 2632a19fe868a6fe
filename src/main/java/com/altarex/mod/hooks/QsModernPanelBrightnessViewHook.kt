/*
 * After the hooked panel method runs, and while cc_swap_sliders is on, fixes the brightness margin
 * first and then reorders the sliders.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class QsModernPanelBrightnessViewHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.fixBrightnessMargin(panel)
        ControlCenterHooks.reorderSliders(panel)
    }
}
