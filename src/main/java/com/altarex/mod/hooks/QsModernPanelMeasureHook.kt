/*
 * Around the panel's measure pass, while cc_swap_sliders is on, square dimensions and the scroll
 * margin are updated and heights enforced before measuring. Heights are enforced again after the
 * pass.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class QsModernPanelMeasureHook : XC_MethodHook() {
    override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.updateSquareDimensAndScrollMargin(panel)
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }

    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }
}
