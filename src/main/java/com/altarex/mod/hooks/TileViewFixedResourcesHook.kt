/*
 * After the hooked resources method runs, reapplies the modern fixed tile styling while
 * cc_ios_connectivity is enabled (default true), skipping receivers that are not Views.
 */
package com.altarex.mod.hooks

import android.view.View
import de.robv.android.xposed.XC_MethodHook

internal class TileViewFixedResourcesHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val view = param.thisObject as? View ?: return
        ControlCenterHooks.styleModernFixedTileView(view)
    }
}
