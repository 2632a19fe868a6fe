/*
 * After the fixed panel's resources are updated, and while cc_ios_connectivity is on, caps it at
 * three tiles and gives it equal 8dp padding on every side. Errors are logged.
 */
package com.altarex.mod.hooks

import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

class QsModernFixedPanelResourcesHook : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        runCatching {
            val panel = param.thisObject as? View ?: return
            // Caps the panel at three tiles, matching the three picked in
            // QsModernFixedPanelControllerSetTilesHook.
            XposedHelpers.setIntField(panel, "mMaxTiles", 3)
            val padding = ControlCenterHooks.dpToPx(panel.context.resources, 8f)
            panel.setPadding(padding, padding, padding, padding)
            // Absolute and relative padding get the same value, so the padding is identical in
            // left-to-right and right-to-left layouts.
            panel.setPaddingRelative(padding, padding, padding, padding)
        }.onFailure { XposedBridge.log("[MotoControlCenterHooks] Error in QSModernFixedPanel.updateResources hook: $it") }
    }
}
