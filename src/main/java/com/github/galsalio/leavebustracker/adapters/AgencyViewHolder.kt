/*
 * Holds a row view and a TextView, and each click on that TextView passes the holder's position,
 * read at click time, to onClick.
 */
package com.github.galsalio.leavebustracker.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class AgencyViewHolder(val mainView: View, val view: TextView, val onClick: (position : Int) -> Unit = {}) : RecyclerView.ViewHolder(mainView) {

    init {
        view.setOnClickListener {
            onClick(position)
        }
    }
}
