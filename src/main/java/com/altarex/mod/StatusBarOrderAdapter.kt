/*
 * Shows one side's ordered list of StatusBarElement in a RecyclerView. The user can drag rows by
 * their handle through an ItemTouchHelper that the caller attaches after construction, or press a
 * row's button to pass its element to onMoveToOtherSide. move, remove and add edit the list and
 * send matching item notifications, while submit replaces everything. keys and snapshot read back
 * the current order.
 */
package com.altarex.mod

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class StatusBarOrderAdapter(
    private val onMoveToOtherSide: (StatusBarElement) -> Unit,
) : RecyclerView.Adapter<StatusBarOrderAdapter.Holder>() {

    private val items = mutableListOf<StatusBarElement>()
    /**
     * Null until attachDragHelper is called; before that, touching the drag handle starts no drag.
     */
    private var dragHelper: ItemTouchHelper? = null

    init {
        // IDs come from getItemId, so rows keep their identity while they are moved.
        setHasStableIds(true)
    }

    fun attachDragHelper(helper: ItemTouchHelper) {
        dragHelper = helper
    }

    fun submit(newItems: List<StatusBarElement>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun keys(): List<String> = items.map { it.key }

    fun move(from: Int, to: Int) {
        // Out-of-range indices are ignored. Example: move(0, 2) on [A, B, C] gives [B, C, A].
        if (from !in items.indices || to !in items.indices) return
        val item = items.removeAt(from)
        items.add(to, item)
        notifyItemMoved(from, to)
    }

    fun remove(element: StatusBarElement): Boolean {
        val index = items.indexOf(element)
        // Returns false when the element is absent, leaving the list untouched.
        if (index < 0) return false
        items.removeAt(index)
        notifyItemRemoved(index)
        return true
    }

    fun add(element: StatusBarElement) {
        // An element already present is not added again; new ones go at the end.
        if (items.contains(element)) return
        items.add(element)
        notifyItemInserted(items.lastIndex)
    }

    /**
     * Returns a copy, so later edits to the adapter do not change it.
     */
    fun snapshot(): List<StatusBarElement> = items.toList()

    override fun getItemId(position: Int): Long = items[position].key.hashCode().toLong()
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_status_bar_element, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.image_status_element_icon)
        private val title: TextView = itemView.findViewById(R.id.text_status_element_title)
        private val moveButton: ImageButton = itemView.findViewById(R.id.button_move_status_element)
        private val dragHandle: ImageView = itemView.findViewById(R.id.image_drag_handle)

        init {
            dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    dragHelper?.startDrag(this)
                }
                // Returning false leaves the touch event unconsumed.
                false
            }
        }

        fun bind(element: StatusBarElement) {
            title.setText(element.titleRes)
            icon.setImageResource(element.iconRes)
            moveButton.contentDescription = itemView.context.getString(R.string.status_bar_order_move)
            // Set again on every bind because holders are reused for other elements.
            moveButton.setOnClickListener { onMoveToOtherSide(element) }
        }
    }
}
