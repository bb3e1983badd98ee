/*
 * Feeds a RecyclerView from an in-memory list and binds each item by position into a row layout
 * that has two text views. Items come in through the constructor, add or addAll, and leave only
 * through clear. Each change can be followed by the matching notify call. Click and render
 * behaviour are plugged in as lambdas, which can be set before or after holders exist.
 */
package com.github.galsalio.leavebustracker.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import galsalio.leave.app.R

class SimpleRecyclerAdapter<T>(initItems: Collection<T>? = null) : RecyclerView.Adapter<SimpleViewHolder<T>>() {
    private val itemList = ArrayList<T>()

    private var context: Context? = null

    private var alternate    : Boolean   = false
    private var color0       : Int? = null
    private var color1       : Int? = null

    private var onClickListener : (T, Int) -> Unit = { _, _ -> }
    /**
     * Holders keep this wrapper, which reads onClickListener at click time, so a listener set
     * later by onClick still reaches holders created earlier.
     */
    private val onClickDelegate : (T, Int) -> Unit = { item, position -> onClickListener(item, position) }

    private var renderFn: ((T, TextView, TextView) -> Unit)? = null

    init {
        if (initItems != null) {
            addAll(initItems)
        }
    }

    fun add(item: T, notify: Boolean = true) {
        itemList.add(item)
        if (notify) {
            notifyItemInserted(itemList.size - 1)
        }
    }

    fun addAll(items: Array<T>, notify: Boolean = true) {
        itemList.addAll(items)
        if (notify) {
            // New items sit at the tail: with 3 items and 2 added, size becomes 5, so the range
            // starts at 5 - 2 = 3 with count 2.
            notifyItemRangeInserted(itemList.size - items.size, items.size)
        }
    }

    fun addAll(items: Collection<T>, notify: Boolean = true) {
        itemList.addAll(items)
        if (notify) {
            notifyItemRangeInserted(itemList.size - items.size, items.size)
        }
    }

    fun clear(notify: Boolean = true) {
        // Size is taken before clearing, because afterwards it would be 0 and no rows would be
        // reported removed.
        val size = itemList.size
        itemList.clear()
        if (notify) {
            notifyItemRangeRemoved(0, size)
        }
    }

    fun onClick(listener: (T, Int) -> Unit) {
        onClickListener = listener
    }

    fun onRender(listener: (T, TextView, TextView) -> Unit) {
        renderFn = listener
    }

    /**
     * Returns the backing list itself, not a copy, so later add or clear calls show through it.
     */
    fun getItems(): List<T> {
        return itemList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_listtexts, parent, false)
        // Context and row colours are read once, from the first parent a holder is created for.
        if (context == null) {
            context = parent.context
            context?.let {
                color0 = it.resources.getColor(R.color.item_color_0)
                color1 = it.resources.getColor(R.color.item_color_1)
            }
        }
        return SimpleViewHolder(view, onClickDelegate)
    }

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: SimpleViewHolder<T>, position: Int) {
        val item = itemList[position]
        holder.item = item
        if (context != null) {
            if (alternate) {
                if (position % 2 == 0) {
                    color0?.let { holder.mainTextView.setBackgroundColor(it) }
                } else {
                    color1?.let { holder.mainTextView.setBackgroundColor(it) }
                }
            }
        }
        // Holders are reused, so the sub text is hidden on every bind and a render lambda may show
        // it again; without one, only toString fills the main text.
        holder.subTextView.visibility = View.GONE
        if (renderFn != null) {
            renderFn!!(item, holder.mainTextView, holder.subTextView)
        } else {
            holder.mainTextView.text = item.toString()
        }
    }
}
