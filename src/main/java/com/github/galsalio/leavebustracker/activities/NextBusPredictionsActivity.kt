/*
 * Shows live arrival predictions for one tracked agency, route, direction and stop, and can hand
 * that stop to a background notification service while the screen is hidden. onCreate restores the
 * tracked stop and the last prediction list from saved state, or else reads the stop from the
 * launching intent, then starts and binds the service. Between onResume and onPause the activity
 * is registered on the tracker's bus, and PredictionList and NextBusError events arrive at its
 * subscriber methods. onStop passes the stop to the service only when notifications are on and the
 * user did not leave through back or dashboard.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import butterknife.bindView

import com.github.galsalio.leavebustracker.nextbus.NETWORK_ERROR
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.NextBusError
import com.github.galsalio.leavebustracker.nextbus.PredictionList
import com.github.galsalio.leavebustracker.services.NextBusPredictionNotificationService
import com.github.galsalio.leavebustracker.services.TRACK_NEAREST
import com.github.galsalio.leavebustracker.util.NextBusTracker
import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.github.galsalio.leavebustracker.util.openLeaveAbout
import com.github.galsalio.leavebustracker.util.toast
import com.squareup.otto.Subscribe

import java.text.DateFormat
import java.util.Date

import galsalio.leave.app.R

class NextBusPredictionsActivity : LeaveActivity(), ServiceConnection {

    val nextbus by lazy {
        NextBus(this)
    }

    /**
     * Created on first use in onResume and given this activity's bus, the same bus the activity
     * registers on to receive results.
     */
    val tracker: NextBusTracker by lazy {
        NextBusTracker(nextbus, false, bus = bus)
    }

    /**
     * Stays null until restored or read from the intent; while null nothing is tracked, the header
     * stays blank and favorite toggling does nothing.
     */
    var tracking: TrackingCombo? = null

    val predictionsListView: ListView by bindView(R.id.predictionsList)

    val predictionsAdapter: PredictionsAdapter by lazy { PredictionsAdapter(this) }

    val notificationToggle: ImageButton by bindView(R.id.notificationToggle)

    val toolbar: Toolbar by bindView(R.id.toolbar)

    val agencyDisplay: TextView by bindView(R.id.agency)

    val routeDisplay: TextView by bindView(R.id.route)

    val directionDisplay: TextView by bindView(R.id.direction)

    val stopDisplay: TextView by bindView(R.id.stop)

    val lastUpdatedDisplay: TextView by bindView(R.id.last_updated)

    val loadingDisplay: ProgressBar by bindView(R.id.progress)

    val NOTIFICATION_PREF = "show-prediction-notification"

    /**
     * Backing value for showNotification, whose setter also swaps the toggle icon and may save the
     * preference.
     */
    var __showNotification = false

    var showNotification: Boolean
        get() = __showNotification
        set(value) {
            __showNotification = value
            // The icon always follows the value, but the preference is written only once uiLoaded
            // is true, so the assignment in onCreate does not write back the value it just read.
            if (value) {
                notificationToggle.setImageResource(R.drawable.ic_notifications_on_white_36dp)
                if (uiLoaded) saveNotificationPreference(value)
            } else {
                notificationToggle.setImageResource(R.drawable.ic_notifications_off_white_36dp)
                if (uiLoaded) saveNotificationPreference(value)
            }
        }

    var predictionsMenu: Menu? = null

    fun saveNotificationPreference(value: Boolean) {
        val prefs = getSharedPreferences("LeaveBusTracker", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(NOTIFICATION_PREF, value)
        editor.commit()
    }

    /**
     * The getter reads view visibility directly, so it belongs on the UI thread; the setter posts
     * through runOnUiThread, so from other threads the change is queued and an immediate read may
     * still see the old state.
     */
    var loading: Boolean
        get() { return loadingDisplay.visibility == View.VISIBLE }
        set(value) {
            runOnUiThread {
                if (value) {
                    loadingDisplay.visibility = View.VISIBLE
                } else loadingDisplay.visibility = View.GONE
            }
        }

    val dateFormat by lazy {
        DateFormat.getTimeInstance(DateFormat.SHORT, resources.configuration.locale)
    }

    /**
     * Set true at the very end of onCreate; from then on, notification toggles are persisted.
     */
    var uiLoaded = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_predictions)
        setSupportActionBar(toolbar)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setTitle(R.string.app_short_title)
        toolbar.setSubtitle(R.string.predictions)

        val prefs = getSharedPreferences("LeaveBusTracker", Context.MODE_PRIVATE)
        showNotification = prefs.getBoolean(NOTIFICATION_PREF, false)

        // The service is started and bound before tracking is known; onServiceConnected untracks
        // it because this visible screen does its own fetching.
        startPredictionNotificationService()

        // Becomes true only when saved state held a tracking entry, in which case the intent extra
        // is ignored.
        var loaded = false

        if (bundle != null) {
            if (bundle.containsKey("tracking")) {
                tracking = mapper.readValue(bundle.getString("tracking"), TrackingCombo::class.java);
                loaded = true
            }

            if (bundle.containsKey("items")) {
                // A null list saved by onSaveInstanceState comes back as the JSON null and reads
                // as null here.
                plist = mapper.readValue(bundle.getString("items"), PredictionList::class.java);

                if (plist != null) {
                    // The UI update runs immediately here, since onCreate is already on the UI
                    // thread.
                    onReceivePredictions(plist!!) // sets loading false inside.
                } else {
                    // updateLastUpdatedTime then shows either a time or the fetching message,
                    // depending on what the adapter holds.
                    updateLastUpdatedTime()
                }
            }
        } else {
            updateLastUpdatedTime()
        }
        // trying to only load tracking info if state isn't being restored.
        if (!loaded) {
            val intent = intent
            if (intent != null && intent.hasExtra("tracking")) {
                try {
                    tracking = mapper.readValue(intent.getStringExtra("tracking"), TrackingCombo::class.java)
                } catch (e: Exception) {
                    // A malformed tracking extra leaves nothing to show, so the screen backs out
                    // through the same path as the back key, which also kills the service. A key event
                    // would be lost here: the window is not attached before onResume.
                    onBackPressed()
                }
            }
        }

        predictionsListView.setAdapter(predictionsAdapter)

        // Fills the header from tracking; with tracking still null the fields keep their layout
        // text.
        loadTrackingInfo()

        notificationToggle.setOnClickListener {
            showNotification = !showNotification
        }

        uiLoaded = true
    }

    /**
     * Last list received, kept so it can be saved and restored across recreation.
     */
    var plist: PredictionList? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_predictions, menu);

        // Kept so toggleFavorites can change the favorite icon directly without rebuilding the
        // menu.
        predictionsMenu = menu

        return true;
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val favoritesMenu = menu.findItem(R.id.favorite)
            if (favoritesMenu != null) {
                // A null tracking counts as not favorite and shows the outline icon.
                val isFavorite = tracking?.let {
                    favorites.contains(it)
                } ?: false
                if (isFavorite) {
                    favoritesMenu.setIcon(R.drawable.ic_favorite_white_36dp)
                } else {
                    favoritesMenu.setIcon(R.drawable.ic_favorite_outline_white_36dp)
                }
            }
        }

        return true;
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.favorite) {
            toggleFavorites()
            return true
        } else if (id == R.id.about) {
            openLeaveAbout()
            return true
        } else if (id == R.id.dashboard) {
            backToDashboard()
            return true
        } else if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Set by the back and dashboard paths so onStop does not hand the stop to a service that is
     * being killed.
     */
    var destroyWithNoNotification = false

    fun backToDashboard() {
        destroyWithNoNotification = true
        boundService?.killPredictionsService()
        val intent = Intent(this, DashboardActivity::class.java)
        // Together these flags make the dashboard the root of a fresh task, clearing this activity
        // from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing when tracking is null; otherwise it flips membership, updates the icon and
     * commits the favorites after every toggle.
     */
    fun toggleFavorites() {
        tracking?.let {
            val favoritesMenu: MenuItem? = predictionsMenu?.findItem(R.id.favorite)
            if (favorites.contains(it)) {
                favorites.remove(it)
                toast(R.string.unfavorited)
                favoritesMenu?.setIcon(R.drawable.ic_favorite_outline_white_36dp)
            } else {
                favorites.add(it)
                toast(R.string.favorited)
                favoritesMenu?.setIcon(R.drawable.ic_favorite_white_36dp)
            }
            favorites.commit()
        }
    }

    fun loadTrackingInfo() {
        tracking?.let {
            agencyDisplay.setText(it.agency.title)
            routeDisplay.setText(it.route.title)
            directionDisplay.setText(it.direction.title)
            stopDisplay.setText(it.stop.title)
        }
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
        super.onSaveInstanceState(bundle)

        if (bundle != null) {
            if (tracking != null) {
                bundle.putString("tracking", mapper.writeValueAsString(tracking))
            }
            // Written even when plist is null, so restoring always finds an items key.
            bundle.putString("items", mapper.writeValueAsString(plist))
        }
    }

    override fun onResume() {
        super.onResume()

        // While the screen is in front, the service stops tracking and this activity's own tracker
        // takes over.
        boundService?.untrack()

        // Registered before tracking starts so results from the tracker reach onReceivePredictions
        // and onError.
        tracker.bus.register(this)

        tracking?.let { tracker.track(it) }
    }

    override fun onPause() {
        super.onPause()

        // Stopping fetching and unregistering here means a hidden screen gets no updates; onStop
        // may then pass the stop to the service.
        tracker.shutdown()
        tracker.bus.unregister(this)
    }

    override fun onDestroy() {
        // Matches the bindService in onCreate; because the service was also started, unbinding
        // alone does not stop it.
        unbindService(this)

        tracker.shutdown()

        super.onDestroy()
    }

    override fun onStop() {
        // hand the current stop over to the notification service while the screen is hidden
        val service = boundService
        val track = tracking
        // All four conditions must hold; the service can still be null if the bind has not
        // connected yet.
        if (!destroyWithNoNotification && showNotification && service != null && track != null) {
            service.track(track, TRACK_NEAREST)
        }

        super.onStop()
    }

    /**
     * Picks one of three displays: the first prediction's timestamp when the adapter has items;
     * the current time when the list is present but the adapter reports no items; otherwise the
     * fetching message together with the spinner.
     */
    fun updateLastUpdatedTime() {

        val items = predictionsAdapter.items
        if (items != null && items.size > 0) {
            val first = items[0]
            val prepend = getString(R.string.last_updated_at)
            // The timestamp is read as milliseconds since the epoch and shown in short form, for
            // example "5:42 PM" in a US locale.
            val time = dateFormat.format(Date(first.timestamp))

            lastUpdatedDisplay.setText(prepend + " " + time)
        } else {
            if (items != null && predictionsAdapter.noItems) {
                val time = dateFormat.format(Date())
                val prepend = getString(R.string.last_updated_at)

                lastUpdatedDisplay.setText(prepend + " " + time)
            } else {
                lastUpdatedDisplay.setText(R.string.fetching_times)
                // Cleared again in onReceivePredictions once a list arrives.
                loading = true
            }
        }
    }

    fun startPredictionNotificationService() {
        val service = Intent(this, NextBusPredictionNotificationService::class.java)
        startService(service)
        // startService comes first so the service can outlive this binding once the activity
        // unbinds.
        bindService(service, this, Context.BIND_AUTO_CREATE)
    }

    var boundService: NextBusPredictionNotificationService? = null

    override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
        // Only this service's binder type is accepted; any other binder leaves boundService null.
        if (binder is NextBusPredictionNotificationService.NextBusPredictionsServiceBinder) {
            this.boundService = binder.service
            boundService?.untrack()
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        // After an unexpected disconnect, every boundService?. call becomes a no-op until the
        // service reconnects.
        this.boundService = null;
    }

    override fun onBackPressed() {
        destroyWithNoNotification = true
        // Killing the service here means no notification continues after the user deliberately
        // backs out.
        boundService?.killPredictionsService()

        super.onBackPressed()
    }

    @Subscribe
    fun onReceivePredictions(predictions: PredictionList) {
        // Views are touched only on the UI thread; the adapter is filled before
        // updateLastUpdatedTime because that method reads the adapter's items.
        runOnUiThread {
            predictionsAdapter.items = predictions.predictions.asList()
            plist = predictions
            loading = false
            updateLastUpdatedTime()
        }
    }

    @Subscribe
    fun onError(error: NextBusError) {
        // A NETWORK_ERROR tag selects the network message; every other tag gets the generic
        // message, with the error's own text appended after a colon.
        val str = if (error.tag == NETWORK_ERROR)
            R.string.network_error
        else R.string.nextbus_error

        Toast.makeText(this, getString(str) + ": " + error.message, Toast.LENGTH_LONG).show()
    }
}
