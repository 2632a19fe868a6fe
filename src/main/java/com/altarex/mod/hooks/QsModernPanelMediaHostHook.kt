/*
 * After the hooked method returns, with cc_swap_sliders on or unset, keeps the media player below
 * the sliders in panels that are ViewGroups.
 */
package com.altarex.mod.hooks

import android.view.ViewGroup
import de.robv.android.xposed.XC_MethodHook

class QsModernPanelMediaHostHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject as? ViewGroup ?: return
        ControlCenterHooks.ensureMediaPlayerBelowSliders(panel)
    }
}
