/*
 * Lays out notification cards as a stack: scrolling slides the front card up while the next two
 * fan in behind it.
 */
package com.altarex.mod.hooks

/**
 * Pure carousel model for the fanned notification stack.
 */
object NotificationStackGeometry {
    data class Placement(
        val y: Float,
        val scale: Float,
        val alpha: Float,
        val depth: Int,
        val visible: Boolean,
    )

    /**
     * Heights [100, 80, 60] with gap 10 give 110 + 90 = 200; the last card never scrolls off.
     */
    fun scrollRange(heights: List<Float>, gap: Float): Float =
        heights.dropLast(1).sumOf { (it + gap).toDouble() }.toFloat().coerceAtLeast(0f)

    fun place(heights: List<Float>, scroll: Float, gap: Float, peek: Float): List<Placement> {
        if (heights.isEmpty()) return emptyList()
        val clamped = scroll.coerceIn(0f, scrollRange(heights, gap))
        var index = 0
        var progress = clamped
        // Scroll 150 passes card 0 (110), leaving progress 40 on card 1, so fraction is 40/90.
        while (index < heights.lastIndex && progress >= heights[index] + gap) {
            progress -= heights[index] + gap
            index++
        }
        // The floor of 1 avoids dividing by zero.
        val fraction = (progress / (heights[index] + gap).coerceAtLeast(1f)).coerceIn(0f, 1f)
        return heights.indices.map { current ->
            val relative = current - index
            when {
                relative < 0 ->
                    Placement(-heights[current] - gap, 1f, 0f, 0, false)
                relative == 0 ->
                    Placement(-progress, 1f, 1f, 3, true)
                // As fraction nears 1, fan nears the next depth, so cards move up smoothly.
                relative <= 2 -> {
                    val fan = relative - fraction
                    Placement(peek * fan, 1f - 0.035f * fan, 1f - 0.12f * fan, 3 - relative, true)
                }
                else ->
                    Placement(peek * 2f, 0.93f, 0f, 0, false)
            }
        }
    }
}
