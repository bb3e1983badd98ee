/*
 * Holds a list row's two text views and reports taps on the row to a callback, passing the item
 * bound to the row and the row's adapter position.
 */
package com.github.galsalio.leavebustracker.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import galsalio.leave.app.R

class SimpleViewHolder<T>(private val mainView: View, private val onClick: (T, Int) -> Unit) : RecyclerView.ViewHolder(mainView) {

    val mainTextView = mainView.findViewById(R.id.mainText) as TextView
    val subTextView = mainView.findViewById(R.id.subText) as TextView

    /**
     * Set this when binding the row; while it is null, taps on the row do nothing.
     */
    var item: T? = null

    init {
        mainView.setOnClickListener {
            item?.let {
                this@SimpleViewHolder.onClick(it, adapterPosition)
            }
        }
    }
}
