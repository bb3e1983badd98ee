/*
 * Shows bus arrival predictions as list rows, each with a relative time, a clock time and status
 * badges. Assigning items sorts the list and refreshes attached views. getCount then decides
 * whether the rows show predictions or a single placeholder, and records that choice in noItems,
 * which getView reads. getTimeText turns an epoch time into relative text measured against the
 * current clock.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.github.galsalio.leavebustracker.nextbus.Prediction
import galsalio.leave.app.R
import java.text.DateFormat
import java.util.Date

class PredictionsAdapter(val context: Context) : BaseAdapter() {

    /**
     * The stored list is a sorted copy, so positions in getItem and getView follow the
     * comparator's order rather than the caller's order.
     */
    var items: List<Prediction>? = null
        set(value) {
            field = value?.sortedWith(predictionComparator)
            notifyDataSetInvalidated()
            notifyDataSetChanged()
        }

    /**
     * Only getCount sets this flag, so it is valid only after the list has asked for the count;
     * getView depends on that order.
     */
    var noItems = false

    val dateFormat = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            context.resources.configuration.locale)

    /**
     * A null list gives 0 rows. An empty list gives 1 row and sets noItems, so that row shows the
     * no-predictions message. Otherwise there is one row per prediction.
     */
    override fun getCount(): Int {
        noItems = false
        items?.let { pred ->
            return pred.size.takeIf { it > 0 } ?: run {
                noItems = true
                return 1
            }
        }
        return 0
    }

    override fun getItem(position: Int): Prediction? = items?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {

        // Recycled rows keep the visibilities from their last use, so each branch below sets every
        // badge and divider explicitly.
        val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.view_prediction_item, viewGroup, false)

        val mainText = view.findViewById<TextView>(R.id.mainText)
        val subText = view.findViewById<TextView>(R.id.subText)
        val delayed = view.findViewById<TextView>(R.id.delayed)
        val layover = view.findViewById<TextView>(R.id.layover)
        val departure = view.findViewById<TextView>(R.id.departure)
        val divider0 = view.findViewById<View>(R.id.divider0)
        val divider1 = view.findViewById<View>(R.id.divider1)

        if (noItems) {
            mainText.setText(R.string.no_predictions)
            subText.visibility = View.GONE
            delayed.visibility = View.GONE
            layover.visibility = View.GONE
            departure.visibility = View.GONE
            divider0.visibility = View.GONE
            divider1.visibility = View.GONE
        } else {
            subText.visibility = View.VISIBLE

            getItem(position)?.let {

                mainText.text = getTimeText(it.epochTime)
                subText.text = dateFormat.format(it.epochTime)

                // divider0 separates the departure badge from the badge after it, so it shows only
                // when departure and at least one other badge are visible.
                if (it.departure && (it.delayed || it.affectedByLayover)) {
                    divider0.visibility = View.VISIBLE
                } else {
                    divider0.visibility = View.GONE
                }

                // divider1 sits between the delayed and layover badges, so it shows only when both
                // are visible.
                if (it.delayed && it.affectedByLayover) {
                    divider1.visibility = View.VISIBLE
                } else {
                    divider1.visibility = View.GONE
                }

                if (it.departure) {
                    departure.visibility = View.VISIBLE
                } else {
                    departure.visibility = View.GONE
                }

                if (it.delayed) {
                    delayed.visibility = View.VISIBLE
                } else {
                    delayed.visibility = View.GONE
                }

                if (it.affectedByLayover) {
                    layover.visibility = View.VISIBLE
                } else {
                    layover.visibility = View.GONE
                }

            } ?: run {
                // This placeholder row is used when getItem finds no prediction at this position.
                mainText.text = "---"
                subText.text = "---"

                delayed.visibility = View.GONE
                layover.visibility = View.GONE
                departure.visibility = View.GONE
                divider0.visibility = View.GONE
                divider1.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * A negative remaining time reads as arrived, and under one minute reads as arriving.
     * Otherwise hours and minutes are joined; for example, 5,400,000 ms ahead gives hours 1 and
     * minutes 30, which renders as 1 hour, 30 minutes.
     */
    fun getTimeText(future: Long): String {

        val currentTime = Date().time

        val diff = future - currentTime

        if (diff < 0) {
            return context.getString(R.string.arrived)
        } else {

            // Minutes are taken modulo 60 and hours modulo 24, so whole days beyond the first do
            // not appear in the text.
            val minutes = diff / 60000 % 60
            val hours = diff / (3600000) % 24

            if (minutes == 0L && hours == 0L) {
                return context.getString(R.string.arriving)
            }

            val buf = StringBuilder()

            if (hours > 0) {
                // The singular unit string is chosen only when the count is exactly 1.
                buf.append("$hours ${if (hours > 1) context.getString(R.string.hours) else context.getString(R.string.hour)}")
                if (minutes > 0) {
                    buf.append(", ")
                }
            }

            if (minutes > 0) {
                buf.append("$minutes ${if (minutes > 1) context.getString(R.string.minutes) else context.getString(R.string.minute)}")
            }

            return buf.toString()
        }
    }

}
