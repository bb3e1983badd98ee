/*
 * Base page for the stop selection steps: it inflates a shared list layout with a header, an
 * optional subheader and a progress bar, and the subclasses fill them in. On attach it keeps the
 * host StopSelectActivity in ssa, and between onStart and onStop it registers itself on that
 * activity's bus.
 */
package com.github.galsalio.leavebustracker.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.bindView

import galsalio.leave.app.R

open class StopSelectionPage : Fragment() {

    var ssa: StopSelectActivity? = null

    val recyclerView by bindView<RecyclerView>(R.id.list)
    val headerView by bindView<TextView>(R.id.header)
    val subheaderView by bindView<TextView>(R.id.subheader)
    val progress by bindView<ProgressBar>(R.id.progress)

    /**
     * Backed only by the progress bar's visibility, so there is no separate flag to keep in sync;
     * false hides the bar with GONE.
     */
    var loading: Boolean
        get() {
            return progress.visibility == View.VISIBLE
        }
        set(value) {
            progress.visibility = if (value) View.VISIBLE else View.GONE
        }

    fun setHeaderText(t: String) {
        headerView.text = t
    }

    fun setHeaderText(t: Int) {
        headerView.setText(t)
    }

    /**
     * Setting text also reveals the subheader, and nothing here hides it again.
     */
    fun setSubHeaderText(t: String) {
        subheaderView.visibility = View.VISIBLE
        subheaderView.text = t
    }

    fun setSubHeaderText(t: Int) {
        subheaderView.visibility = View.VISIBLE
        subheaderView.setText(t)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_recycler, container, false)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // The cast fails unless the host activity is a StopSelectActivity.
        ssa = activity as StopSelectActivity
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits bus events to while the page is
        // started; keep the two paired.
        ssa?.bus?.register(this)
    }

    override fun onStop() {
        super.onStop()
        ssa?.bus?.unregister(this)
    }
}
