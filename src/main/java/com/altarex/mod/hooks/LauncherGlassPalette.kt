/*
 * Holds the fixed packed ARGB colors and rim widths for launcher glass, with separate day and
 * night body tints, plus an opacity scaling helper.
 */
package com.altarex.mod.hooks

object LauncherGlassPalette {
    const val RIM_WIDTH_DP = 0.9f
    const val INNER_RIM_WIDTH_DP = 0.6f

    fun bodyColors(night: Boolean): IntArray = if (night) {
        intArrayOf(
            argb(0x52, 0x41, 0x4A, 0x5A),
            argb(0x70, 0x18, 0x1E, 0x2A)
        )
    } else {
        intArrayOf(
            argb(0x64, 0xF5, 0xFA, 0xFF),
            argb(0x3E, 0xA5, 0xBC, 0xD2)
        )
    }

    fun reflectionColors(night: Boolean): IntArray = intArrayOf(
        argb(if (night) 0x1A else 0x2E, 0xFF, 0xFF, 0xFF),
        0x00000000,
        argb(0x09, 0xFF, 0xFF, 0xFF)
    )

    fun rimColors(): IntArray = intArrayOf(
        argb(0xA4, 0xFF, 0xFF, 0xFF),
        argb(0x30, 0xFF, 0xFF, 0xFF),
        argb(0x12, 0xFF, 0xFF, 0xFF),
        argb(0x5E, 0xFF, 0xFF, 0xFF)
    )

    // Scales the drawable alpha by the fill alpha relative to the stock fill alpha
    fun folderOpacity(
        drawableAlpha: Int,
        fillAlpha: Int,
        stockFillAlpha: Int
    ): Int = (
        drawableAlpha.toLong() * fillAlpha /
            stockFillAlpha.coerceAtLeast(1)
        ).coerceIn(0, 255).toInt()

    /**
     * Packs the components into one int. For example, (0x52, 0x41, 0x4A, 0x5A) gives 0x52414A5A.
     */
    private fun argb(
        alpha: Int,
        red: Int,
        green: Int,
        blue: Int
    ): Int = alpha shl 24 or (red shl 16) or (green shl 8) or blue
}
