/*
 * Lists the stops of a chosen direction and posts a tapped stop on the activity's bus. dtag holds
 * the tag of the direction now shown and is saved with the instance state. On recreation the list
 * is refilled only if ssa's current direction still has that tag. Direction events from the bus
 * reload the list only when the tag differs.
 */
package com.github.galsalio.leavebustracker.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.github.galsalio.leavebustracker.adapters.SimpleRecyclerAdapter
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Stop
import com.squareup.otto.Subscribe

import galsalio.leave.app.R

class StopSelectionFragment : StopSelectionPage() {
    val adapter = SimpleRecyclerAdapter<Stop>()
    var layoutManager: LinearLayoutManager? = null
    var dtag: String? = null

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        adapter.onRender { stop, textView, textView2 ->
            textView.text = stop.title
        }
        adapter.onClick { stop, i ->
            ssa?.bus?.post(stop)
        }
        recyclerView.adapter = adapter
        layoutManager = LinearLayoutManager(ssa)
        recyclerView.layoutManager = layoutManager

        setHeaderText(R.string.stops)

        dtag = bundle?.getString("dtag")

        // Restore the stop list only if the saved direction is still the selected one.
        val directionLoaded = if (dtag != null) {
            // The saved tag is matched against the activity's current direction, so a list is
            // never refilled from a direction the activity no longer holds.
            val loaded = ssa?.direction?.tag == dtag
            if (loaded) {
                val direction = ssa!!.direction!!
                setTitleForDirection(direction)

                adapter.clear()
                adapter.addAll(ssa!!.direction!!.stops)
            }
            loaded

        } else {
            false
        }

        // A null dtag differs from any direction tag, so the next onDirectionSelected event always
        // reloads.
        if (!directionLoaded) {
            dtag = null
        }
    }

    fun loadDirectionData(direction: Direction) {
        dtag = direction.tag

        setTitleForDirection(direction)

        adapter.clear()
        adapter.addAll(direction.stops)
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)
        bundle?.putString("dtag", dtag)
    }

    fun setTitleForDirection(direction: Direction) {
        setSubHeaderText("${ssa?.agency?.title} ${BULLET} " +
                "${ssa?.route?.title} ${BULLET} ${direction.title}")
    }

    @Subscribe fun onDirectionSelected(direction: Direction) {
        // A repeat event for the direction already shown keeps the list and its scroll position.
        if (dtag != direction.tag) {
            loadDirectionData(direction)
        }
    }
}
