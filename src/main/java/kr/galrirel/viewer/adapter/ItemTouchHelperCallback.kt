/*
 * Tells ItemTouchHelper which gestures a card accepts and hands each drag step to the adapter as a
 * pair of positions.
 */
package kr.galrirel.viewer.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * 레이어 카드 드래그 정렬: a drag moves the card through LayoutAdapter.onItemMove; no swipe.
 */
class ItemTouchHelperCallback(private val adapter: LayoutAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // All four directions are allowed, so a card can be dragged to any neighbour whatever the
        // layout manager.
        val dragFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning true tells ItemTouchHelper the move took place.
        adapter.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    /**
     * Left empty because the swipe flags are 0, so no swipe is ever reported.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
