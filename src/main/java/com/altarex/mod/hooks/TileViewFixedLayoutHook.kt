/*
 * After the hooked layout method runs, applies the modern fixed tile styling to the view while
 * cc_ios_connectivity is on (default true); non-View receivers are ignored.
 */
package com.altarex.mod.hooks

import android.view.View
import de.robv.android.xposed.XC_MethodHook

internal class TileViewFixedLayoutHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val view = param.thisObject as? View ?: return
        ControlCenterHooks.styleModernFixedTileView(view)
    }
}
