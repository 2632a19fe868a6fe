/*
 * After the hooked configuration method runs, restyles the view as a modern fixed tile while
 * cc_ios_connectivity is on (default true); non-View receivers are skipped.
 */
package com.altarex.mod.hooks

import android.view.View
import de.robv.android.xposed.XC_MethodHook

internal class TileViewFixedConfigurationHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val view = param.thisObject as? View ?: return
        ControlCenterHooks.styleModernFixedTileView(view)
    }
}
