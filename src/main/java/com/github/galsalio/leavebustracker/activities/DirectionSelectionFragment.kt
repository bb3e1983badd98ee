/*
 * Shows the directions of a chosen transit route as a list and posts the tapped direction to the
 * host's event bus. Agency and route selections arrive as bus events, and a route selection starts
 * a route-config request only when the pair differs from the one already loaded. The loaded
 * config, tags and header title are saved to the instance-state bundle as strings and restored on
 * recreation, so the list refills without a new request.
 */
package com.github.galsalio.leavebustracker.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.github.galsalio.leavebustracker.adapters.SimpleRecyclerAdapter
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.RouteConfig
import com.squareup.otto.Subscribe

import galsalio.leave.app.R

class DirectionSelectionFragment : StopSelectionPage() {
    val adapter = SimpleRecyclerAdapter<Direction>()
    var layoutManager: LinearLayoutManager? = null

    var agency: Agency? = null
    /**
     * Tag of the agency whose config was last loaded or restored; stays "" until then.
     */
    var agencyTag = ""

    var route: Route? = null
    var routeTag = ""

    var routeConfig: RouteConfig? = null
    var configLoaded = false

    var title: String? = null

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        adapter.onRender { direction, mainTextView, subTextView ->
            mainTextView.text = direction.title

            // The sub text is set only for directions whose name is non-empty.
            if (direction.name.isNotEmpty()) {
                subTextView.visibility = View.VISIBLE
                subTextView.text = direction.name
            }
        }

        adapter.onClick { direction, pos ->
            ssa?.bus?.post(direction)
        }

        recyclerView.adapter = adapter
        layoutManager = LinearLayoutManager(ssa)
        recyclerView.layoutManager = layoutManager

        setHeaderText(R.string.directions)

        // The bundle is null on first creation, so state is restored only when the fragment is
        // recreated.
        if (bundle != null) {
            if (bundle.containsKey("config")) {
                val mapper = ssa?.mapper

                val routeConfigStr = bundle.getString("config")

                // The config comes back from the JSON string written in onSaveInstanceState;
                // without a host or mapper it stays null and the list starts empty.
                routeConfig = if (ssa != null && mapper != null) {
                    mapper.readValue(routeConfigStr!!, RouteConfig::class.java)
                } else {
                    null
                }
            }

            if (bundle.containsKey("atag")) {
                agencyTag = bundle.getString("atag")
            }

            if (bundle.containsKey("rtag")) {
                routeTag = bundle.getString("rtag")
            }

            if (bundle.containsKey("title")) {
                title = bundle.getString("title")
            }

            // Restored directions refill the list without a network request.
            if (routeConfig != null) {
                adapter.addAll(routeConfig!!.directions)
            }

            if (title != null) {
                setSubHeaderText(title!!)
            }
        }
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)
        // Written as JSON text under "config", the key read back in onActivityCreated.
        if (routeConfig != null && bundle != null) {
            val mapper = ssa?.mapper
            bundle.putString("config", if (ssa != null && mapper != null) {
                mapper.writeValueAsString(routeConfig)
            } else {
                null
            })
        }

        // Empty tags are not saved, so a restore keeps the "" defaults.
        if (agencyTag.isNotEmpty() && bundle != null) {
            bundle.putString("atag", agencyTag)
        }

        if (routeTag.isNotEmpty() && bundle != null) {
            bundle.putString("rtag", routeTag)
        }

        if (title != null && bundle != null) {
            bundle.putString("title", title)
        }
    }

    fun onRouteConfigReady(config: RouteConfig) {
        // Setting the config here also makes the request callback drop any later reply for this
        // route.
        routeConfig = config
        ssa?.bus?.post(routeConfig)
        adapter.addAll(config.directions)
    }

    fun onAgencyAndRouteReady() {
        // Only reload the route config when the agency or route differs from the loaded one
        val differentAgency = if (routeConfig == null) {
            true
        } else {
            agency!!.tag != agencyTag
        }

        // With a config loaded for agency "a" and route "r1", choosing "a" and "r2" gives
        // differentAgency false and differentRoute true, so it reloads; choosing "a" and "r1"
        // again changes nothing. With no config loaded, both are true.
        val differentRoute = if (!differentAgency) {
            route!!.tag != routeTag
        } else {
            true
        }


        if (differentRoute) {
            // Kept in a field so onSaveInstanceState can save it.
            title = "${agency!!.title} $BULLET ${route!!.tag}"
            setSubHeaderText(title!!)

            // Clear before loading so directions from the previous route never show under the new
            // header; with no config loaded, any next selection loads again.
            adapter.clear()
            routeConfig = null

            loading = true
            ssa?.nextbus?.getRouteConfig(agency!!.tag, route!!.tag, true, { config ->
                // A reply for a route that is no longer the one asked for last, or a second reply
                // for it, is dropped.
                if (routeConfig != null || config.route.tag != route!!.tag) return@getRouteConfig
                loading = false
                // The tags are recorded only after a successful load.
                agencyTag = agency!!.tag
                routeTag = route!!.tag
                onRouteConfigReady(config)
            }, { error ->
                loading = false
                ssa?.bus?.post(error)
            })
        }
    }

    fun loadData() {
        if (agency != null && route != null) {
            onAgencyAndRouteReady()
        }
    }

    /**
     * Choosing an agency only stores it; loading starts when a route is chosen.
     */
    @Subscribe fun onAgencySelected(agency: Agency) {
        this.agency = agency
    }

    /**
     * Both agency and route must be set before loadData goes on to compare and load.
     */
    @Subscribe fun onRouteSelected(route: Route) {
        this.route = route
        loadData()
    }
}
