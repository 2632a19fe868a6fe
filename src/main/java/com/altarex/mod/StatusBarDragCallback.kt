/*
 * Reorders status bar items by vertical long-press drags. Each move updates the adapter and
 * persists the order through the activity. Swipe directions are zero, so swiping does nothing.
 */
package com.altarex.mod

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

internal class StatusBarDragCallback(
    private val adapter: StatusBarOrderAdapter,
    private val activity: MainActivity,
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // A holder that is being removed or is unbound reports NO_POSITION, and returning false
        // rejects the move.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
        // The order is persisted after every swap, so a drag across several rows saves several
        // times.
        adapter.move(from, to); activity.persistStatusBarOrder(); return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
    override fun isLongPressDragEnabled(): Boolean = true
}
