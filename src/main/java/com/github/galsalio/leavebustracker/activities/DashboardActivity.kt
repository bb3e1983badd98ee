/*
 * Shows a dashboard with one row of live bus predictions for each favorite tracking combo.
 * onCreate fills the adapter from saved state or from the favorites list. onResume registers this
 * activity on the event bus and starts tracking every favorite, and onPause undoes both.
 * Predictions and errors arrive through the Otto subscriber methods. The favorites dirty flag
 * forces the rows and tracking to be rebuilt.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import butterknife.bindView

import com.github.galsalio.leavebustracker.nextbus.NETWORK_ERROR
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.NextBusError
import com.github.galsalio.leavebustracker.nextbus.Prediction
import com.github.galsalio.leavebustracker.nextbus.PredictionList
import com.github.galsalio.leavebustracker.util.NextBusTracker
import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.github.galsalio.leavebustracker.util.openLeaveAbout
import com.squareup.otto.Subscribe

import galsalio.leave.app.R

class DashboardActivity : LeaveActivity() {
    val TAG = "LeaveBusTracker#DashboardActivity"
    val nextbus by lazy { NextBus(this) }
    /**
     * Built on first use, which is in onResume, and shares the single nextbus instance.
     */
    val tracker by lazy { NextBusTracker(nextbus, false, 15000, true, bus) }
    val toolbar by bindView<Toolbar>(R.id.toolbar)

    val list by bindView<RecyclerView>(R.id.list)
    val adapter by lazy { DashboardPredictionsAdapter(favorites, list, this, { c: TrackingCombo, i: Int -> onClickPredictionItem(c) }) }
    /**
     * Set only when rows were restored from saved state, so the favorites loop does not add them a
     * second time.
     */
    var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.app_short_title)
        toolbar.setSubtitle(R.string.dashboard_title)

        // init
        if (favorites.dirty) {
            // Saved rows may be stale when favorites are dirty, so they are dropped and every row
            // is rebuilt below.
            favorites.reset()
            adapter.clear()
        } else {
            if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
                adapter.initWithSerializedData(savedInstanceState.getString("items"), mapper)
                loaded = true
            }
        }

        for (fav in favorites.all) {
            if (!loaded) adapter.track(fav, false)
        }

        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Registering before tracking starts lets this activity receive the tracker's first
        // results.
        tracker.bus.register(this)
        // Favorites may have changed while another screen was in front, so the old rows and
        // tracked combos are replaced.
        if (favorites.dirty) {
            adapter.clear()
            tracker.shutdown()
            favorites.reset()
            for (fav in favorites.all) {
                adapter.track(fav, false)
                tracker.track(fav)
            }
        } else {
            for (fav in favorites.all) tracker.track(fav)
        }
    }

    override fun onPause() {
        // Unregistering first stops bus callbacks after pause. The tracker is emptied here and
        // refilled in onResume.
        tracker.bus.unregister(this)
        tracker.shutdown()
        tracker.clear()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate, but only when favorites are not dirty.
        outState?.putString("items", adapter.getSerializedData(mapper))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when (it.itemId) {
                R.id.search -> openStopSelectActivity()
                R.id.about -> openLeaveAbout()
                android.R.id.home -> onBackPressed()
            }
        }
        // Returns true even for item ids that are not matched.
        return true
    }

    private fun openStopSelectActivity() {
        val intent = Intent(this, StopSelectActivity::class.java)
        startActivity(intent)
    }

    fun onClickPredictionItem(combo: TrackingCombo) {
        val intent = Intent(this, NextBusPredictionsActivity::class.java)
        // The combo is passed as a JSON string made by mapper.
        intent.putExtra("tracking", mapper.writeValueAsString(combo))
        startActivity(intent)
    }

    @Subscribe
    fun onReceivePredictions(plist: PredictionList) {
        for (p: Prediction in plist.predictions) {
            adapter.predict(p, plist.combo)
        }
        // An empty result, for example zero predictions, marks the combo's row as having none
        // instead of leaving it unchanged.
        if (plist.predictions.size < 1) {
            adapter.markNone(plist.combo)
        }
    }

    @Subscribe
    fun onReceiveNextBusError(error: NextBusError) {
        // The message prefix depends on the error tag: NETWORK_ERROR gets the network text and any
        // other tag gets the NextBus text.
        Toast.makeText(this, getString(if (error.tag == NETWORK_ERROR) R.string.network_error else R.string.nextbus_error) + ": " + error.message, Toast.LENGTH_LONG).show()
    }
}
