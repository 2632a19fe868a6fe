/*
 * Replaces the fixed panel controller's setTiles with a three-tile version while
 * cc_ios_connectivity is on. It caps the panel view's mMaxTiles at 3 and picks internet, cellular
 * and Bluetooth tiles from the host's current list. It then calls setTiles with those tiles and
 * sets a null result.
 */
package com.altarex.mod.hooks

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

class QsModernFixedPanelControllerSetTilesHook : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)) return
        runCatching {
            val controller = param.thisObject ?: return
            // Force mMaxTiles in panel view
            XposedHelpers.getObjectField(controller, "mView")?.let { panel ->
                XposedHelpers.setIntField(panel, "mMaxTiles", 3)
            }
            val host = XposedHelpers.getObjectField(controller, "mHost") ?: return
            val currentTiles = CompactControlCenterLayout.currentTiles(host)
            if (currentTiles.isEmpty()) return

            // Pick internet, cellular and bluetooth tiles, falling back to the first three tiles
            val internet = currentTiles.find { ControlCenterHooks.isTileSpec(it, "internet", "wifi") }
                ?: currentTiles.getOrNull(0)
            // Fallbacks go by index, so one tile can be picked twice. For example, if the internet
            // tile sits at index 1 and no cell spec matches, cell also takes index 1.
            val cell = currentTiles.find { ControlCenterHooks.isTileSpec(it, "cell", "mobile", "cellular", "data") }
                ?: currentTiles.getOrNull(1)
            val bluetooth = currentTiles.find { ControlCenterHooks.isTileSpec(it, "bt", "bluetooth") }
                ?: currentTiles.getOrNull(2)

            XposedHelpers.callMethod(
                controller,
                "setTiles",
                listOfNotNull(internet, cell, bluetooth),
                true
            )
            // Setting the result in beforeHookedMethod skips the original setTiles. An early
            // return or a failure lets the original run.
            param.result = null
        }.onFailure { XposedBridge.log("[MotoControlCenterHooks] Error in QSModernFixedPanelController.setTiles hook: $it") }
    }
}
