/*
 * Runs a four-page wizard that picks an agency, route, direction and stop, then opens the
 * predictions screen with that combination. Choices arrive as events on an Otto bus owned by the
 * activity. Each subscriber stores its value and turns the pager, and the matching producer gives
 * the current value to subscribers that register later. Choices and the loaded route config go
 * into the saved-state bundle as JSON and are read back in onCreate before the bus is registered.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBarActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import butterknife.bindView
import com.crashlytics.android.Crashlytics
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.NETWORK_ERROR
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.NextBusError
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.RouteConfig
import com.github.galsalio.leavebustracker.nextbus.Stop
import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.github.galsalio.leavebustracker.util.openLeaveAbout
import com.github.galsalio.leavebustracker.views.NoSwipeViewPager
import com.squareup.otto.Bus
import com.squareup.otto.Produce
import com.squareup.otto.Subscribe
import com.squareup.otto.ThreadEnforcer
import galsalio.leave.app.R
import io.fabric.sdk.android.Fabric

class StopSelectActivity : ActionBarActivity() {

    val toolbar: Toolbar by bindView(R.id.toolbar)
    val pager: NoSwipeViewPager by bindView(R.id.pager)

    /**
     * The bus checks that it is used on the main thread. The activity registers itself in onCreate
     * and unregisters in onDestroy.
     */
    public val bus = Bus(ThreadEnforcer.MAIN, "StopSelection")
    /**
     * Built lazily, on first access, so the activity is already constructed when it is passed in.
     */
    val nextbus by lazy {
        NextBus(this)
    }

    val mapper = jacksonObjectMapper()

    var agency: Agency? = null
    var route: Route? = null
    var direction: Direction? = null
    var stop: Stop? = null
    /**
     * The route config is never read here apart from its producer and the saved-state bundle.
     */
    var routeConfig: RouteConfig? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_stopselect)
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setTitle(R.string.app_short_title)
        toolbar.setSubtitle(R.string.stop_select_title)

        pager.adapter = StopSelectionPagerAdapter(supportFragmentManager)

        // Fields are restored before bus.register runs, so the producers already hold the saved
        // choices when registration happens.
        if (bundle != null) {
            if (bundle.containsKey("agency")) {
                agency = mapper.readValue(bundle.getString("agency"), Agency::class.java)
            }
            if (bundle.containsKey("route")) {
                route = mapper.readValue(bundle.getString("route"), Route::class.java)
            }
            if (bundle.containsKey("direction")) {
                direction = mapper.readValue(bundle.getString("direction"), Direction::class.java)
            }
            if (bundle.containsKey("stop")) {
                stop = mapper.readValue(bundle.getString("stop"), Stop::class.java)
            }
            if (bundle.containsKey("rconfig")) {
                routeConfig = mapper.readValue(bundle.getString("rconfig"), RouteConfig::class.java)
            }
        }


        bus.register(this)
    }

    /**
     * Pages 0 to 3 are agency, route, direction and stop. Choices for pages after the target page
     * are cleared. For example, movePage(1) clears the stop and direction but keeps the route. The
     * agency is never cleared.
     */
    fun movePage(position: Int) {
        pager.setCurrentItem(position)
        if (position < 3) stop = null
        if (position < 2) direction = null
        if (position < 1) route = null
    }

    /**
     * Only non-null fields are written. A missing key leaves that field null when the state is
     * restored.
     */
    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)
        if (bundle != null) {
            if (agency != null) {
                bundle.putString("agency", mapper.writeValueAsString(agency))
            }
            if (route != null) {
                bundle.putString("route", mapper.writeValueAsString(route))
            }
            if (direction != null) {
                bundle.putString("direction", mapper.writeValueAsString(direction))
            }
            if (stop != null) {
                bundle.putString("stop", mapper.writeValueAsString(stop))
            }
            if (routeConfig != null) {
                bundle.putString("rconfig", mapper.writeValueAsString(routeConfig))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_stopselect, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, including ones it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                R.id.action_about -> {
                    openLeaveAbout()
                }
                android.R.id.home -> onBackPressed()
            }
        }
        return true
    }

    /**
     * On page 0 this leaves the activity. Otherwise it steps back one page, so going from 2 to 1
     * clears the direction and stop.
     */
    override fun onBackPressed() {
        if (pager.currentItem < 1) {
            super.onBackPressed()
        } else {
            movePage(pager.currentItem - 1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bus.unregister(this)
    }

    fun completeStopSelection() {
        // Returns without doing anything unless all four choices are set. The route config is not
        // needed here.
        if (agency == null || route == null || direction == null || stop == null) return
        var tracking = TrackingCombo(agency!!, route!!, direction!!, stop!!)
        val intent = (Intent(this, NextBusPredictionsActivity::class.java))
        intent.putExtra("tracking", mapper.writeValueAsString(tracking))
        startActivity(intent)
    }

    // #Agency
    @Subscribe public fun onAgencySelected(agency: Agency) {
        this.agency = agency
        // Moves to the route page only when no route is held yet. If an agency arrives while a
        // route is already chosen, the pager stays where it is.
        if (route == null) movePage(1)
    }
    @Produce public fun provideAgency(): Agency? = agency

    // #Route
    @Subscribe public fun onRouteSelected(route: Route) {
        this.route = route
        if (direction == null) movePage(2)
    }
    @Produce public fun provideRoute(): Route? = route

    // #Direction
    @Subscribe public fun onDirectionSelection(direction: Direction) {
        this.direction = direction
        if (stop == null) movePage(3)
    }
    @Produce public fun provideDirection(): Direction? = direction

    // #Stop
    @Subscribe public fun onStopSelected(stop: Stop) {
        this.stop = stop
        // The stop is the last page, so picking one finishes the wizard.
        completeStopSelection()
    }
    @Produce public fun provideStop(): Stop? = stop

    // #RouteConfig
    @Subscribe public fun onRouteConfigLoaded(config: RouteConfig) {
        this.routeConfig = config
    }
    @Produce public fun provideRouteConfig(): RouteConfig? = routeConfig

    // #ERROR
    @Subscribe public fun onError(error: NextBusError) {
        var msg_id = R.string.nextbus_error
        // The network error tag selects a different message. The toast reads that prefix, then ":
        // ", then the error's own message.
        if (error.tag == NETWORK_ERROR) {
            msg_id = R.string.network_error
        }
        Toast.makeText(this, getString(msg_id) + ": " + error.message  , Toast.LENGTH_LONG).show()
        simulateBack()
    }

    // this is kinda hax
    private fun simulateBack() {
        // Sends a back-key press and release through the activity's standard key handling. The
        // effect matches onBackPressed: the wizard goes back one page, or the activity closes on
        // page 0.
        val kdown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        dispatchKeyEvent(kdown)
        val kup = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        dispatchKeyEvent(kup)
    }
}
