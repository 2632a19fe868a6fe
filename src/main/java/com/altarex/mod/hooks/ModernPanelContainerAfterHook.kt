/*
 * After the hooked controller method runs, and while cc_swap_sliders is on (default true), follows
 * mView then mQSModernPanel by reflection and reorders and resizes that panel.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

internal class ModernPanelContainerAfterHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val controller = param.thisObject ?: return
        // A null anywhere in this chain ends the hook quietly.
        val root = XposedHelpers.getObjectField(controller, "mView") ?: return
        val panel = XposedHelpers.getObjectField(root, "mQSModernPanel") ?: return
        ControlCenterHooks.reorderAndFixMargins(panel)
        ControlCenterHooks.enforceSquareAndSliderHeights(panel)
    }
}
