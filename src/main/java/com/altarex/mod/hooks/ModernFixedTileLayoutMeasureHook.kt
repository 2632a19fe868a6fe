/*
 * Wraps a tile layout's measure pass while cc_ios_connectivity is on. Before the pass, the
 * connectivity grid is enforced. After the pass, the airplane button is fetched or created, made
 * visible and fully opaque, measured to exactly one cell and laid out.
 */
package com.altarex.mod.hooks

import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

class ModernFixedTileLayoutMeasureHook : XC_MethodHook() {
    override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val tileLayout = param.thisObject ?: return
        ControlCenterHooks.enforceConnectivityGrid(tileLayout)
    }

    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        val tileLayout = param.thisObject as? ViewGroup ?: return
        val airplaneBtn = ControlCenterHooks.getOrCreateAirplaneButton(tileLayout)
        airplaneBtn.visibility = View.VISIBLE
        airplaneBtn.alpha = 1.0f

        // Measure the airplane button to exactly one cell
        val width = XposedHelpers.getIntField(tileLayout, "mCellWidth")
        val height = run {
            val maxH = XposedHelpers.getIntField(tileLayout, "mMaxCellHeight")
            // mMaxCellHeight wins when it is positive. A value of 0 falls back to mCellHeight.
            if (maxH > 0) maxH else XposedHelpers.getIntField(tileLayout, "mCellHeight")
        }
        // If either size is zero or negative, the button is neither measured nor laid out.
        if (width > 0 && height > 0) {
            airplaneBtn.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            // Lay it out right away
            ControlCenterHooks.layoutAirplaneButton(tileLayout)
        }
    }
}
