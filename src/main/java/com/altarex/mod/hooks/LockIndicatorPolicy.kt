/*
 * Recognizes the native keyguard lock or device entry icon and positions an indicator above the
 * clock.
 */
package com.altarex.mod.hooks

object LockIndicatorPolicy {
    fun isNativeIcon(id: String, className: String): Boolean =
        id in setOf(
            "lock_icon_view",
            "lock_icon",
            "device_entry_icon",
            "device_entry_icon_view",
        ) ||
            className == "com.android.keyguard.LockIconView" ||
            className == "com.android.systemui.keyguard.ui.view.DeviceEntryIconView"

    /**
     * Places the icon gap above the clock but never above safeTop: a clockTop of 200, a gap of 16
     * and a size of 48 give 136, which is clamped to a safeTop of 150.
     */
    fun top(clockTop: Float, safeTop: Float, size: Float, gap: Float): Float =
        (clockTop - gap - size).coerceAtLeast(safeTop)
}
