/*
 * Shows the route list for the chosen agency and reports which route the user picks. An Agency
 * event reaching the subscribed handler sets the subheader and asks nextbus for that agency's
 * routes. Replies fill the adapter only when they match the latest requested tag. A tapped route
 * is posted back onto the bus. Loaded routes and the agency tag are written to the saved-state
 * bundle through the mapper and read back after recreation.
 */
package com.github.galsalio.leavebustracker.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.github.galsalio.leavebustracker.adapters.SimpleRecyclerAdapter
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Route
import com.squareup.otto.Subscribe

import galsalio.leave.app.R

class RouteSelectionFragment : StopSelectionPage() {

    /**
     * True once the adapter holds routes for atag; together with atag it decides whether
     * initializeRoutes must fetch again.
     */
    var initializedRoutes:Boolean = false
    var layoutManager: LinearLayoutManager? = null
    val adapter = SimpleRecyclerAdapter<Route>()
    /**
     * Tag of the agency whose routes were last requested or restored; the reply callbacks compare
     * against it.
     */
    var atag:String = ""

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // set layouts and stuff
        adapter.onRender { r, v1, v2 ->
            v1.text = r.title
        }
        adapter.onClick { r, i ->
            onRouteClicked(r)
        }

        recyclerView.adapter = adapter
        layoutManager = LinearLayoutManager(ssa)
        recyclerView.layoutManager = layoutManager

        setHeaderText(R.string.routes)

        if(bundle != null) {
            if(bundle.containsKey("routes")) {
                adapter.clear(false)
                // Throws if the activity or its mapper is missing, instead of silently showing an
                // empty list.
                adapter.addAll(ssa?.mapper?.readValue(bundle.getString("routes"), Array<Route>::class.java) ?: throw NullPointerException())
                setHeaderText("Routes")
                initializedRoutes = true
            }
            if(bundle.containsKey("atag")) {
                atag = bundle.getString("atag")!!
            }
        }
    }

    fun onRouteClicked(route:Route) {
        ssa?.bus?.post(route)
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)
        // Nothing is saved while the list is empty or still loading, so after recreation
        // initializedRoutes stays false and the next agency event fetches again.
        if(adapter.getItems().size > 0) {
            bundle?.putString("routes", if(ssa != null && ssa?.mapper != null) ssa?.mapper?.writeValueAsString(adapter.getItems()) else null)
            bundle?.putString("atag", atag)
        }
    }

    fun initializeRoutes(agency : Agency) {
        // Example: with routes for tag "a" loaded, selecting "a" again does nothing, while
        // selecting "b" clears the list and starts a new request.
        if(!initializedRoutes || agency.tag != atag) {

            // Clears before the request so the previous agency's routes are not shown while
            // loading; until this agency's reply arrives the list holds no agency's routes.
            adapter.clear()
            initializedRoutes = false
            atag = agency.tag
            loading = true
            ssa?.nextbus?.getRouteList(agency.tag,
                    success = { it ->
                        // A reply for an agency that is no longer the one asked for last, or a
                        // second reply for it, is dropped.
                        if (agency.tag != atag || initializedRoutes) return@getRouteList
                        loading = false
                        setHeaderText(R.string.routes)
                        adapter.addAll(it)
                        initializedRoutes = true
                    },
                    failure = {
                        if (agency.tag != atag || initializedRoutes) return@getRouteList
                        loading = false
                        ssa?.bus?.post(it)
                    })
        }
    }

    @Subscribe
    fun onAgencySelected(agency : Agency) {
        setSubHeaderText(agency.title)
        initializeRoutes(agency)
    }
}
