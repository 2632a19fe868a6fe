/*
 * After the container's hooked method returns, with cc_swap_sliders on or unset, fetches its inner
 * modern panel, reorders the sliders and fixes their margins, then enforces square and slider
 * heights on it.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

class QsModernPanelContainerInflateHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val container = param.thisObject ?: return
        // When mQSModernPanel is null, the container is left unchanged.
        val panel = XposedHelpers.getObjectField(container, "mQSModernPanel") ?: return
        ControlCenterHooks.reorderAndFixMargins(panel)
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }
}
