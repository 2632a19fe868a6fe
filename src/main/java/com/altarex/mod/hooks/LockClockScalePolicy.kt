/*
 * Decides which keyguard views count as clock faces and what scale factor a lock clock size
 * percentage yields in the current device state.
 */
package com.altarex.mod.hooks

import com.altarex.mod.HookConfig

object LockClockScalePolicy {
    fun isFace(id: String, className: String): Boolean =
        id in setOf("lockscreen_clock_view", "lockscreen_clock_view_large") ||
            className.endsWith(".FlexClockView") ||
            className == "com.android.keyguard.AnimatableClockView" ||
            className == "com.android.systemui.shared.clocks.AnimatableClockView"

    /**
     * Scaling applies only on an awake, interactive keyguard, and every other state returns 1 so
     * the clock keeps its size; a coerced percent of 120 gives 1.2.
     */
    fun factor(percent: Int, keyguard: Boolean, dozing: Boolean, interactive: Boolean): Float =
        if (keyguard && !dozing && interactive) {
            HookConfig.coerceLockClockSize(percent) / 100f
        } else {
            1f
        }
}
