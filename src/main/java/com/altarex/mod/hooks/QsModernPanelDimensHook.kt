/*
 * After the panel's hooked method returns, with cc_swap_sliders on or unset, recomputes square
 * dimensions and the scroll margin, then enforces square and slider heights.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class QsModernPanelDimensHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.updateSquareDimensAndScrollMargin(panel)
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }
}
