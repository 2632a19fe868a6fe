/*
 * Filters the tile list before the controller's setTiles runs, then re-issues setTiles with the
 * filtered list and suppresses the original call. With cc_ios_connectivity on, the Wi-Fi,
 * cellular, Bluetooth and airplane tiles are dropped. With the compact layout on, specs returned
 * by bindTiles are dropped too. After setTiles, the compact layout rebinds its tiles.
 */
package com.altarex.mod.hooks

import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

internal class ModernPanelContainerSetTilesHook : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        try {
            val iosMode = ControlCenterHooks.modulePrefs.getBoolean("cc_ios_connectivity", true)
            // With neither feature on, the original call proceeds untouched.
            if (!iosMode && !ControlCenterHooks.compactLayoutEnabled()) return

            val controller = param.thisObject ?: return
            val extraSpecs = if (ControlCenterHooks.compactLayoutEnabled()) {
                // A failed bind is logged and treated as no extra specs.
                runCatching { CompactControlCenterLayout.bindTiles(controller) }
                    .onFailure { ErrorLogger.log("MotoControlCenterHooks", "Binding compact control-center tiles", it) }
                    .getOrDefault(emptySet())
            } else {
                emptySet()
            }

            val host = XposedHelpers.getObjectField(controller, "mHost") ?: return
            val currentTiles = CompactControlCenterLayout.currentTiles(host)
            // An empty host list leaves the original call untouched.
            if (currentTiles.isEmpty()) return

            // Each lookup falls back by position. If no spec matches Wi-Fi, the first tile is
            // taken; cellular falls back to the second and Bluetooth to the third. A list that is
            // too short yields null, which setOfNotNull drops, and a tile picked twice collapses
            // to one entry.
            val wifiLike = currentTiles.firstOrNull { spec -> ControlCenterHooks.isTileSpec(spec, "internet", "wifi") } ?: currentTiles.getOrNull(0)
            val cellLike = currentTiles.firstOrNull { spec -> ControlCenterHooks.isTileSpec(spec, "cell", "mobile", "cellular", "data") } ?: currentTiles.getOrNull(1)
            val btLike = currentTiles.firstOrNull { spec -> ControlCenterHooks.isTileSpec(spec, "bt", "bluetooth") } ?: currentTiles.getOrNull(2)

            val connectivityTiles = if (iosMode) {
                setOfNotNull(wifiLike, cellLike, btLike)
            } else {
                emptySet()
            }

            val out = ArrayList<Any?>()
            for (spec in currentTiles) {
                if (connectivityTiles.contains(spec)) continue
                if (iosMode && ControlCenterHooks.isTileSpec(spec, "airplane")) continue
                // Extra specs are compared in safeTileSpec form, not as raw spec objects.
                if (extraSpecs.contains(ControlCenterHooks.safeTileSpec(spec))) continue
                out.add(spec)
            }

            XposedHelpers.callMethod(controller, "setTiles", out, false)
            // A null result skips the original setTiles body, so only the filtered call takes
            // effect.
            param.result = null
        } catch (t: Throwable) {
            ErrorLogger.log("MotoControlCenterHooks", "QSModernPanelContainerController.setTiles hook error", t)
        }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
        try {
            // A failed rebind is only logged, so setTiles still completes normally.
            if (ControlCenterHooks.compactLayoutEnabled()) CompactControlCenterLayout.bindTiles(param.thisObject)
        } catch (t: Throwable) {
            ErrorLogger.log("MotoControlCenterHooks", "Refreshing compact control-center tiles", t)
        }
    }
}
