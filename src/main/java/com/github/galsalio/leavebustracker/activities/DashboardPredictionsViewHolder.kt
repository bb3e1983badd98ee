/*
 * Holds the text views of one dashboard row in a drag-sortable list. The adapter is expected to
 * set combo and comboPosition; a tap passes both to clickListener once they are set, and a long
 * press starts a drag.
 */
package com.github.galsalio.leavebustracker.activities

import android.view.View
import android.widget.TextView

import butterknife.bindView

import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.makeramen.dragsortadapter.DragSortAdapter

import galsalio.leave.app.R

class DashboardPredictionsViewHolder(
        val adapter: DragSortAdapter<DashboardPredictionsViewHolder>,
        val view: View,
        val clickListener: (TrackingCombo, Int) -> Unit
) : DragSortAdapter.ViewHolder(adapter, view) {
    val agencyDisplay: TextView by this.bindView(R.id.agency)
    val routeDisplay: TextView by this.bindView(R.id.route)
    val directionDisplay: TextView by this.bindView(R.id.direction)
    val stopDisplay: TextView by this.bindView(R.id.stop)
    val predictionDisplay: TextView by this.bindView(R.id.prediction)
    val predictionTimeDisplay: TextView by this.bindView(R.id.prediction_time)
    val lastUpdatedDisplay: TextView by this.bindView(R.id.last_updated)

    var combo: TrackingCombo? = null
    /**
     * Starts at -1, which equals View.NO_ID, so the click check treats the row as unbound until a
     * position is assigned.
     */
    var comboPosition: Int = -1

    init {
        view.setOnClickListener {
            // Copying the mutable property into a local lets the null check smart-cast it.
            val combo = this.combo
            if (this.comboPosition != View.NO_ID && combo != null)
                clickListener.invoke(combo, this.comboPosition)
        }
        // Returning true consumes the long press, so it does not also fire the click listener.
        view.setOnLongClickListener {
            this.startDrag()
            true
        }
    }
}
