package com.altarex.mod.hooks

import kotlin.math.roundToInt

/** Calculates the effective background blur from SystemUI's original radius. */
object ControlCenterBlurPolicy {
    /** Clamps the configured 0-100% range before converting it to a multiplier. */
    fun scale(percent: Int): Float = percent.coerceIn(0, 100) / 100f

    /** Scales a non-negative native blur radius while preserving SystemUI blur disabled at zero. */
    fun radius(nativeRadius: Int, percent: Int): Int =
        (nativeRadius.coerceAtLeast(0) * scale(percent)).roundToInt()
}
