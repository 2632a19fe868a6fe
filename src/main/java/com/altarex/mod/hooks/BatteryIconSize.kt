/*
 * Gives fixed battery icon sizes in dp for the custom styles; system-drawn or hidden icons get
 * null.
 */
package com.altarex.mod.hooks

import com.altarex.mod.HookConfig.BatteryIconStyle

internal data class BatteryIconSize(val widthDp: Int, val heightDp: Int) {
    companion object {
        fun forStyle(style: BatteryIconStyle): BatteryIconSize? = when (style) {
            BatteryIconStyle.CIRCLE -> BatteryIconSize(18, 18)
            BatteryIconStyle.PILL -> BatteryIconSize(26, 16)
            // null means no custom size applies.
            BatteryIconStyle.SYSTEM,
            BatteryIconStyle.HIDDEN -> null
        }
    }
}
