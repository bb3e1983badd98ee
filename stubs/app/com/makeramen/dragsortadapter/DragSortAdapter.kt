// Stand-in for the DragSortAdapter library, which no reachable registry serves. The drag itself is
// recyclerview-v7's ItemTouchHelper: a row dragged over others is moved there through move().
package com.makeramen.dragsortadapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

abstract class DragSortAdapter<VH : DragSortAdapter.ViewHolder>(recyclerView: RecyclerView) : RecyclerView.Adapter<VH>() {

    /** ItemTouchHelper draws the dragged row itself, so no row is hidden in its place. */
    val draggingId: Long = RecyclerView.NO_ID

    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
            val fromPosition = getPositionForId(from.itemId)
            val toPosition = getPositionForId(to.itemId)
            if (fromPosition < 0 || toPosition < 0 || !move(fromPosition, toPosition)) return false
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    init {
        setHasStableIds(true)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    abstract fun getPositionForId(id: Long): Int

    abstract fun move(fromPosition: Int, toPosition: Int): Boolean

    open class ViewHolder(val dragSortAdapter: DragSortAdapter<*>, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun startDrag() {
            dragSortAdapter.touchHelper.startDrag(this)
        }
    }
}
