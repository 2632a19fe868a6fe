/*
 * After the hooked state method runs, restyles the tile view as a modern fixed tile while
 * cc_ios_connectivity is on (default true); other receiver types are ignored.
 */
package com.altarex.mod.hooks

import android.view.View
import de.robv.android.xposed.XC_MethodHook

internal class TileViewFixedStateHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val view = param.thisObject as? View ?: return
        ControlCenterHooks.styleModernFixedTileView(view)
    }
}
