/*
 * Tracks a stock X and Y scale next to the applied scale, which is stock times factor. The onStock
 * methods record a new stock value and return the product. update adopts incoming values as stock
 * only when they differ from what was last applied.
 */
package com.altarex.mod.hooks

internal class DockScaleState(
    initialScaleX: Float,
    initialScaleY: Float,
) {
    var factor: Float = 1f
        private set

    private var stockScaleX = initialScaleX
    private var stockScaleY = initialScaleY

    var appliedScaleX = initialScaleX
        private set

    var appliedScaleY = initialScaleY
        private set

    fun onStockScaleX(value: Float): Float {
        stockScaleX = value
        appliedScaleX = stockScaleX * factor
        return appliedScaleX
    }

    fun onStockScaleY(value: Float): Float {
        stockScaleY = value
        appliedScaleY = stockScaleY * factor
        return appliedScaleY
    }

    /**
     * A current value equal to the applied one counts as this class's own output, so stock is
     * kept. For example, with stock 1, factor 2 and current 2, stock stays 1, and a new factor of
     * 3 gives 3.
     */
    fun update(currentScaleX: Float, currentScaleY: Float, newFactor: Float) {
        if (currentScaleX != appliedScaleX) {
            stockScaleX = currentScaleX
        }
        if (currentScaleY != appliedScaleY) {
            stockScaleY = currentScaleY
        }
        factor = newFactor
        appliedScaleX = stockScaleX * factor
        appliedScaleY = stockScaleY * factor
    }
}
