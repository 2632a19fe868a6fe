/*
 * Splits a row into equal cells and centres one control in each; referenceActions and
 * referenceOutput derive the same cell count, so referenceOutput returns the last cell of the row
 * that referenceActions fills.
 */
package com.altarex.mod.hooks

/**
 * Pure geometry for the glass media controls.
 */
object MediaControlGeometry {
    data class Slot(val left: Int, val size: Int)

    fun referenceActions(
        width: Int,
        inset: Int,
        preferredSize: Int,
        semantic: List<String>,
        custom: List<String>,
    ): Map<String, Slot> {
        /**
         * The extra cell is the last one, left for the output control.
         */
        val customSlots = (custom.size + 1).coerceAtLeast(2)
        val innerSlots = customSlots + 3
        val slots = actions(width, inset, preferredSize, innerSlots)
        /**
         * Transport actions take cells leading to leading+2; one custom action gives custom, prev,
         * play, next, output.
         */
        val leading = customSlots / 2
        val result = mutableMapOf<String, Slot>()

        listOf("actionPrev", "actionPlayPause", "actionNext").forEachIndexed { index, action ->
            if (action in semantic) result[action] = slots[leading + index]
        }

        /**
         * Cells left outside the transport cells and the last cell.
         */
        val customIndexes = slots.indices.filterNot { slotIndex ->
            slotIndex in leading until leading + 3 || slotIndex == slots.lastIndex
        }
        custom
            .zip(customIndexes)
            .forEach { (action, slotIndex) -> result[action] = slots[slotIndex] }
        return result
    }

    fun referenceOutput(width: Int, inset: Int, preferredSize: Int, customCount: Int): Slot {
        val customSlots = (customCount + 1).coerceAtLeast(2)
        val innerSlots = customSlots + 3
        return actions(width, inset, preferredSize, innerSlots).last()
    }

    fun actions(width: Int, inset: Int, preferredSize: Int, count: Int): List<Slot> {
        if (count <= 0) return emptyList()
        val usable = (width - inset * 2).coerceAtLeast(0)
        val size = minOf(preferredSize, usable / count).coerceAtLeast(0)
        return List(count) { index ->
            val center = inset + usable.toLong() * (index * 2 + 1) / (count * 2)
            Slot(left = center.toInt() - size / 2, size = size)
        }
    }
}
