package com.altarex.mod.hooks

/**
 * Top and bottom clip edges for the notification glass.
 */
object NotificationGlassClip {
    fun top(amount: Int, height: Int): Int =
        amount.coerceIn(0, height.coerceAtLeast(0))

    /**
     * Never above top, so overlapping clips collapse to zero height.
     */
    fun bottom(amount: Int, height: Int, top: Int): Int =
        (height.coerceAtLeast(0) - amount.coerceAtLeast(0)).coerceAtLeast(top)
}
