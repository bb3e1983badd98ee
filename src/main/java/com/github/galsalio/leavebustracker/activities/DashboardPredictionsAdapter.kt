/*
 * Keeps the dashboard's tracked stop combos and their latest arrival predictions for a
 * drag-sortable RecyclerView. track wraps each combo in a DataContainer keyed by agency, direction
 * and stop tags, and predict and markNone later find that container by the same key, update it and
 * refresh its row. Dragging reorders the local list and repeats the same move on the favorites
 * editor, so both orders must stay aligned. The list can be saved and restored as JSON through a
 * Jackson ObjectMapper.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.galsalio.leavebustracker.nextbus.Prediction
import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.makeramen.dragsortadapter.DragSortAdapter
import galsalio.leave.app.R
import java.text.DateFormat
import java.util.Date

class DashboardPredictionsAdapter(val favorites: FavoriteStopEditor,
                                  val recyclerView: RecyclerView,
                                  val context: Context,
                                  val clickListener: (TrackingCombo, Int) -> Unit)
    : DragSortAdapter<DashboardPredictionsViewHolder>(recyclerView) {
    private val items = mutableListOf<DataContainer>()

    val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, context.resources.configuration.locale)

    companion object {
        fun hash(combo: TrackingCombo): String { return "${combo.agency.tag}|${combo.direction.tag}|${combo.stop.tag}" }
        // This key has two parts where the combo key has three, so it never equals a key stored in
        // items, which are all built from the combo form.
        fun hash(prediction: Prediction): String { return "${prediction.agencyTag}|${prediction.stopTag}" }

        // Source of unique, stable item ids for the drag-sort adapter.
        private var nextId: Long = 0
        // Post-increments, so ids run 0, 1, 2 and so on; the counter lives in the companion, so
        // ids stay unique across every adapter instance.
        val freshId: Long get() { val i = nextId; nextId++; return i }
    }

    override fun getItemId(position: Int): Long { return items[position].id }
    /**
     * Linear scan over items; returns -1 when no container has the id.
     */
    override fun getPositionForId(id: Long): Int {
        for ((index, value) in items.withIndex()) {
            if (value.id == id) {
                return index
            }
        }
        return -1
    }

    /**
     * Remove then insert: for [A,B,C], move(0,2) gives [B,C] and then [B,C,A]. The favorites
     * editor receives the same indices, which only works while its order matches items.
     */
    override fun move(fromPosition: Int, toPosition: Int): Boolean {
        items.add(toPosition, items.removeAt(fromPosition))
        favorites.move(fromPosition, toPosition).commit()
        return true
    }

    fun clear() {
        // The size is read before clearing, since afterwards it would be 0 and no removal would be
        // signalled.
        val len = items.size
        items.clear()
        notifyItemRangeRemoved(0, len)
    }

    /**
     * A combo whose key is already present is ignored, so keys in items stay unique. With notify
     * false the RecyclerView is not told about the new row.
     */
    fun track(combo: TrackingCombo, notify: Boolean = true) {
        val hash = DashboardPredictionsAdapter.hash(combo)
        for (data in items) {
            if (data.hash == hash) {
                return
            }
        }

        items.add(DataContainer(combo))
        if (notify) {
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * Does nothing when the combo is not tracked; the first matching container is the only one
     * because track rejects duplicates.
     */
    fun predict(pred: Prediction, combo: TrackingCombo) {
        val hash = DashboardPredictionsAdapter.hash(combo)
        for (index in items.indices) {
            val data = items[index]
            if (data.hash == hash) {
                bindPrediction(index, pred, data)
                return
            }
        }
    }
    /**
     * The current time is stored so the row can show when the "none" result was seen; a later
     * accepted prediction clears hasNone again.
     */
    fun markNone(combo: TrackingCombo) {
        val hash = DashboardPredictionsAdapter.hash(combo)
        for (index in items.indices) {
            val data = items[index]
            if (data.hash == hash) {
                data.hasNone = true
                data.noneMarked = Date()
                notifyItemChanged(index)
                return
            }
        }
    }

    fun getSerializedData(mapper: ObjectMapper): String {
        return mapper.writeValueAsString(items)
    }
    /**
     * Appends to any existing items without deduplicating and without notifying the RecyclerView.
     */
    fun initWithSerializedData(data: String, mapper: ObjectMapper) {
        items.addAll(mapper.readValue<Array<DataContainer>>(data, Array<DataContainer>::class.java))
    }

    private fun bindPrediction(index: Int, pred: Prediction, data: DataContainer) {
        // Take the new prediction if there is none yet, if it is newer, or if it is
        // equally recent but predicts an earlier arrival.
        val shouldReplace = data.prediction == null || data.prediction!!.timestamp < pred.timestamp
                || (data.prediction!!.timestamp == pred.timestamp && data.prediction!!.epochTime > pred.epochTime)
        // Example: stored timestamp 1000 and epoch 5000, new timestamp 1000 and epoch 4000, so it
        // is replaced; a new timestamp of 900 is ignored.
        if (shouldReplace) {
            data.prediction = pred
            data.hasNone = false
            notifyItemChanged(index)
        }
    }

    override fun onBindViewHolder(holder: DashboardPredictionsViewHolder, position: Int) {
        val data = items[position]
        val combo = data.combo

        // The holder keeps the combo and position so its click listener can report them.
        holder.combo = combo
        holder.comboPosition = position

        holder.agencyDisplay.text = combo.agency.title
        holder.routeDisplay.text = combo.route.title
        holder.directionDisplay.text = combo.direction.title
        holder.stopDisplay.text = combo.stop.title
        // hasNone takes priority over a stored prediction; with neither, every field shows
        // placeholders.
        if (data.hasNone) {
            holder.predictionDisplay.setText(R.string.no_predictions_short)
            holder.predictionTimeDisplay.setText("---")
            holder.lastUpdatedDisplay.setText("${context.getString(R.string.last_updated_at)} ${dateFormat.format(data.noneMarked)}")
        } else if (data.prediction != null) {
            val pred = data.prediction!!
            holder.predictionDisplay.setText(getStringForEpochTime(pred.epochTime))
            holder.predictionTimeDisplay.setText(dateFormat.format(Date(pred.epochTime)))
            holder.lastUpdatedDisplay.setText("${context.getString(R.string.last_updated_at)} ${dateFormat.format(Date(pred.timestamp))}")
        } else {
            holder.predictionDisplay.setText("---")
            holder.predictionTimeDisplay.setText("---")
            holder.lastUpdatedDisplay.setText("---")
        }

        // The row currently being dragged is hidden.
        holder.view.visibility = if (draggingId == data.id) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }
    override fun getItemCount(): Int { return items.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardPredictionsViewHolder? {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_dash_prediction, parent, false)
        return DashboardPredictionsViewHolder(this, view, clickListener)
    }

    /**
     * Defaults derive the lookup key from the combo and draw a fresh id.
     */
    class DataContainer(val combo: TrackingCombo,
                        val hash: String = DashboardPredictionsAdapter.hash(combo),
                        var prediction: Prediction? = null,
                        val id: Long = DashboardPredictionsAdapter.freshId,
                        var hasNone: Boolean = false,
                        var noneMarked: Date? = null)

    /**
     * Whole minutes by truncating division: 150000 ms ahead gives "2" plus the plural unit, 90000
     * gives "1" plus the singular unit, 30000 gives the arriving text, and a past time gives the
     * arrived text.
     */
    fun getStringForEpochTime(future: Long): String {
        val epochNow = Date().time
        val diff = future - epochNow
        if (diff < 0) {
            return context.getString(R.string.arrived_short)
        } else {
            val diffMin = diff / 60000
            if (diffMin == 0L) {
                return context.getString(R.string.arriving_short)
            } else if (diffMin > 1) {
                return "$diffMin ${context.getString(R.string.minutes_short)}"
            } else {
                return "$diffMin ${context.getString(R.string.minute_short)}"
            }
        }
    }
}
