/*
 * Supplies the packed ARGB colors, alphas and blur radius for glass-style SystemUI cards,
 * notifications and controls, chosen by night mode, whether a backdrop exists and whether the
 * keyguard is showing. The color getters pick alpha pairs or fixed stops and pack them through the
 * private argb helper. The content-color getters derive their translucent variants from
 * primaryContentColor by swapping only its alpha byte. Nothing is stored between calls, so any
 * function can be called in any order.
 */
package com.altarex.mod.hooks

object SystemUiGlassPalette {
    /**
     * Returns two colors that share one tint family and use separate alphas; for example, night
     * without a backdrop and without keyguard picks alphas 156 and 184, giving argb(156,30,32,36)
     * and argb(184,18,20,24).
     */
    fun cardColors(night: Boolean, hasBackdrop: Boolean, keyguard: Boolean = false): IntArray {
        val alpha = when {
            // The combined night-and-keyguard case must come before the plain night branch, or
            // keyguard at night would get the night alphas.
            night && keyguard -> if (hasBackdrop) intArrayOf(48, 68) else intArrayOf(116, 144)
            night -> if (hasBackdrop) intArrayOf(76, 102) else intArrayOf(156, 184)
            keyguard -> if (hasBackdrop) intArrayOf(168, 180) else intArrayOf(184, 196)
            else -> if (hasBackdrop) intArrayOf(176, 188) else intArrayOf(192, 204)
        }
        return if (night) {
            intArrayOf(argb(alpha[0], 30, 32, 36), argb(alpha[1], 18, 20, 24))
        } else {
            intArrayOf(argb(alpha[0], 245, 248, 252), argb(alpha[1], 218, 228, 238))
        }
    }

    fun controlCenterColors(hasBackdrop: Boolean): IntArray =
        cardColors(night = true, hasBackdrop = hasBackdrop)

    /**
     * At night the keyguard flag is passed through; by day the call goes through
     * controlCenterColors, which passes night = true and drops keyguard.
     */
    fun notificationColors(night: Boolean, hasBackdrop: Boolean, keyguard: Boolean): IntArray =
        if (night) cardColors(true, hasBackdrop, keyguard) else controlCenterColors(hasBackdrop)

    /**
     * Returns false only at night outside the keyguard.
     */
    fun isolateNotificationDraw(night: Boolean, keyguard: Boolean): Boolean = keyguard || !night

    /**
     * Six stops; the night set is all transparent and the day set is zero in its two middle stops.
     */
    fun cardEdgeShadeColors(night: Boolean): IntArray =
        if (night) {
            intArrayOf(0, 0, 0, 0, 0, 0)
        } else {
            intArrayOf(
                argb(22, 28, 42, 56),
                argb(6, 28, 42, 56),
                0,
                0,
                argb(7, 28, 42, 56),
                argb(26, 28, 42, 56)
            )
        }

    fun cardRimColors(night: Boolean): IntArray =
        if (night) {
            intArrayOf(
                argb(142, 255, 255, 255),
                argb(42, 255, 255, 255),
                argb(16, 255, 255, 255),
                argb(76, 255, 255, 255)
            )
        } else {
            intArrayOf(
                argb(190, 255, 255, 255),
                argb(60, 255, 255, 255),
                argb(26, 38, 56, 74),
                argb(120, 255, 255, 255)
            )
        }

    /**
     * The keyguard alpha takes priority over the night alpha for the first stop, and the middle
     * stop is always transparent.
     */
    fun cardReflectionColors(night: Boolean, keyguard: Boolean): IntArray =
        intArrayOf(
            argb(if (keyguard) 10 else if (night) 20 else 16, 255, 255, 255),
            0,
            argb(if (keyguard) 4 else 7, 255, 255, 255)
        )

    fun cardBlurRadiusDp(keyguard: Boolean): Float = if (keyguard) 12f else 18f

    fun primaryContentColor(night: Boolean, liquid: Boolean): Int = android.graphics.Color.WHITE

    /**
     * Keeps the RGB bits and sets alpha to 0xCC; white 0xFFFFFFFF becomes 0xCCFFFFFF, because
     * infix and/or are evaluated left to right.
     */
    fun secondaryContentColor(night: Boolean, liquid: Boolean): Int =
        primaryContentColor(night, liquid) and 0xffffff or (0xcc shl 24)

    fun progressTrackColor(night: Boolean, liquid: Boolean): Int =
        primaryContentColor(night, liquid) and 0xffffff or (0x55 shl 24)

    /**
     * Alpha for the native control layer, which rises when active, while controlBodyAlpha falls.
     */
    fun nativeControlAlpha(active: Boolean): Int = if (active) 230 else 32

    fun controlBodyAlpha(active: Boolean): Int = if (active) 48 else 255

    /**
     * Does no masking, so each argument must already lie within 0..255; an alpha above 127 yields
     * a negative Int, which is the normal packed form.
     */
    private fun argb(alpha: Int, red: Int, green: Int, blue: Int): Int =
        (alpha shl 24) or (red shl 16) or (green shl 8) or blue
}
