/*
 * After the hooked method, with cc_swap_sliders on or unset, runs three panel fixes in order:
 * slider reorder and margins, square dimensions and scroll margin, then heights.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook

class QsModernPanelResourcesHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject ?: return
        ControlCenterHooks.reorderAndFixMargins(panel)
        ControlCenterHooks.updateSquareDimensAndScrollMargin(panel)
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }
}
