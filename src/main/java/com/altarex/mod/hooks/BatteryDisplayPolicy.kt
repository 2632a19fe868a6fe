/*
 * Merges battery icon and percent settings into one policy; customSize then gives fixed dimensions
 * for the resolved icon style.
 */
package com.altarex.mod.hooks

import com.altarex.mod.HookConfig.BatteryIconStyle
import com.altarex.mod.HookConfig.BatteryPercentStyle

internal data class BatteryDisplayPolicy(
    val iconStyle: BatteryIconStyle,
    val showPercentInside: Boolean,
    val showExternalPercent: Boolean?
) {
    val customSize: BatteryIconSize?
        get() = BatteryIconSize.forStyle(iconStyle)

    companion object {
        fun resolve(icon: BatteryIconStyle, percent: BatteryPercentStyle): BatteryDisplayPolicy {
            // Inside only when requested and an icon shows; HIDDEN with IN_ICON falls back to an
            // external percent.
            val percentInIcon = percent == BatteryPercentStyle.IN_ICON &&
                icon != BatteryIconStyle.HIDDEN
            // SYSTEM has no custom size, so SYSTEM with IN_ICON becomes PILL, inside true,
            // external false.
            val iconStyle = if (percentInIcon && icon == BatteryIconStyle.SYSTEM) {
                BatteryIconStyle.PILL
            } else {
                icon
            }
            // null leaves it to the system.
            val externalPercent = when (percent) {
                BatteryPercentStyle.SYSTEM -> null
                BatteryPercentStyle.ALWAYS -> true
                BatteryPercentStyle.HIDDEN -> false
                BatteryPercentStyle.IN_ICON -> !percentInIcon
            }
            return BatteryDisplayPolicy(
                iconStyle = iconStyle,
                showPercentInside = percentInIcon,
                showExternalPercent = externalPercent
            )
        }
    }
}
