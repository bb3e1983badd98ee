/*
 * Drives the predictions screen, which is opened with a stop passed as JSON in the tracking extra.
 * It shows the stop's header texts and lists predictions from the local feed in time order. It
 * also toggles the stop as a favourite and the notification preference, backs out on bad JSON, and
 * hands the stop to the notification service while the screen is stopped. The rows helper waits
 * for the list to fill and keeps only visible labels, so the labels a row returns show which flags
 * were shown. The last test binds a service instance built by Robolectric, so the activity and the
 * test work with one service object.
 */
package com.github.galsalio.leavebustracker.activities

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.galsalio.leavebustracker.awaitMain
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.Stop
import com.github.galsalio.leavebustracker.services.NextBusPredictionNotificationService
import com.github.galsalio.leavebustracker.showScreen
import com.github.galsalio.leavebustracker.startFeed
import com.github.galsalio.leavebustracker.util.TrackingCombo
import galsalio.leave.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NextBusPredictionsActivityTest {
    private val feed = startFeed()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tags and titles match metro route 1's inbound direction and stop 1002 as the local feed
     * serves them, so headers and predictions can be compared against feed data.
     */
    private val inbound = TrackingCombo(Agency("metro", "Metro Transit", "California-Northern"), Route("1", "1-Main Street", "1-Main Street", "", ""),
            Direction("1_in", "Inbound to Main St & 1st Ave", "Inbound", arrayOf()), Stop("1002", "Main St & 5th Ave", "Main St & 5th Ave", 37.779, -122.415, "11002"))

    @After
    fun stopFeed() = feed.stop()

    /**
     * Passes the raw string as the extra, so tests can supply both valid JSON and malformed text.
     */
    private fun open(tracking: String) = Robolectric.buildActivity(NextBusPredictionsActivity::class.java,
            Intent(app, NextBusPredictionsActivity::class.java).putExtra("tracking", tracking)).setup()

    private fun NextBusPredictionsActivity.text(id: Int) = (findViewById(id) as TextView).text.toString()

    /** Waits for the predictions list and returns each row's main text, clock time and shown labels. */
    private fun NextBusPredictionsActivity.rows(): List<List<String>> = awaitMain {
        val list = findViewById(R.id.predictionsList) as ListView
        (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            listOf(R.id.mainText, R.id.subText, R.id.departure, R.id.delayed, R.id.layover)
                    .map { row.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Resource id the drawable was created from, which tells the on and off icons apart.
     */
    private fun icon(view: ImageButton) = shadowOf(view.drawable).createdFromResId

    @Test
    fun showsTheStopAndItsPredictionsAndTogglesFavoriteAndNotification() {
        val controller = open(jacksonObjectMapper().writeValueAsString(inbound))
        val activity = controller.get()
        assertEquals(listOf("Metro Transit", "1-Main Street", "Inbound to Main St & 1st Ave", "Main St & 5th Ave"),
                listOf(R.id.agency, R.id.route, R.id.direction, R.id.stop).map { activity.text(it) })

        val rows = activity.rows()
        assertEquals(6, rows.size)
        // Main texts are either "Arriving" or hours and minutes, e.g. "1 hour, 5 minutes" matches
        // as "1 hour, " followed by "5 minutes".
        assertTrue(rows.all { it[0].matches(Regex("Arriving|(\\d+ hours?(, )?)?(\\d+ minutes?)?")) })
        // Counts rows whose only label after the first two visible ones is Delayed.
        assertEquals(3, rows.count { it.drop(2) == listOf("Delayed") })
        // The adapter's items must already be sorted by arrival time.
        assertEquals(activity.predictionsAdapter.items!!.sortedBy { it.epochTime }, activity.predictionsAdapter.items)
        assertTrue(activity.text(R.id.last_updated).startsWith("Last updated at "))
        // The loading view must be hidden once predictions are in.
        assertEquals(View.GONE, activity.loadingDisplay.visibility)
        println(showScreen(activity, "predictions"))

        shadowOf(activity).clickMenuItem(R.id.favorite)
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(inbound), storedFavorites().all)
        // After adding, the favourite menu item shows the filled favourite drawable.
        assertEquals(R.drawable.ic_favorite_white_36dp, shadowOf(activity.predictionsMenu!!.findItem(R.id.favorite).icon).createdFromResId)
        shadowOf(activity).clickMenuItem(R.id.favorite)
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast())
        // A second tap removes the same combo, leaving the stored list empty.
        assertEquals(listOf<TrackingCombo>(), storedFavorites().all)

        val toggle = activity.findViewById(R.id.notificationToggle) as ImageButton
        assertEquals(R.drawable.ic_notifications_off_white_36dp, icon(toggle))
        toggle.performClick()
        assertEquals(R.drawable.ic_notifications_on_white_36dp, icon(toggle))
        // The toggle state is saved under the activity's NOTIFICATION_PREF key in the app's
        // preferences, and the recreate below checks that the icon keeps it.
        assertTrue(app.getSharedPreferences("LeaveBusTracker", Context.MODE_PRIVATE).getBoolean(activity.NOTIFICATION_PREF, false))

        val again = controller.recreate().get()
        // Main texts are dropped before comparing, since the time left can change between the two
        // loads; the remaining labels must match.
        assertEquals(rows.map { it.drop(1) }, again.rows().map { it.drop(1) })
        assertEquals(R.drawable.ic_notifications_on_white_36dp, icon(again.findViewById(R.id.notificationToggle) as ImageButton))
    }

    @Test
    fun showsNoPredictionsWhenTheFeedHasNone() {
        // copy keeps the metro agency but switches to the night route, whose stop 9001 has no
        // predictions in the feed.
        val owl = inbound.copy(route = Route("N", "N-Night Owl", "N-Night Owl", "", ""), direction = Direction("N_out", "Out of service", "", arrayOf()),
                stop = Stop("9001", "Owl Depot", "Owl Depot", 0.0, 0.0, "19001"))
        // With no predictions, the list holds one row whose only visible label reads "No
        // predictions".
        assertEquals(listOf(listOf("No predictions")), open(jacksonObjectMapper().writeValueAsString(owl)).get().rows())
    }

    @Test
    fun aMalformedTrackingExtraBacksOut() {
        // Text that is not JSON must make the activity finish instead of showing the screen.
        assertTrue(open("{not a stop").get().isFinishing)
    }

    @Test
    fun theServiceTakesOverTheStopWhileTheScreenIsHidden() {
        val service = Robolectric.buildService(NextBusPredictionNotificationService::class.java).create().get()
        // Registering this instance's binder for the service's component makes the activity's
        // bindService connect to the very object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NextBusPredictionNotificationService::class.java), service.onBind(Intent()))
        val controller = open(jacksonObjectMapper().writeValueAsString(inbound))
        val activity = controller.get()
        // Waits for the first predictions before turning notifications on.
        activity.rows()
        (activity.findViewById(R.id.notificationToggle) as ImageButton).performClick()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun shown(): Notification? = notifications.getNotification(service.notificationId)
        // Waits until the notification's info text leaves the "---" placeholder, i.e. a time has
        // arrived, and returns that text.
        fun soonest() = awaitMain { shown()?.extras?.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString()?.takeIf { it != "---" } }

        // Stopping the screen with notifications on makes the service post a notification titled
        // with the stop, with the direction as its text.
        controller.pause().stop()
        assertEquals(listOf("Main St & 5th Ave", "Inbound to Main St & 1st Ave"),
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown()!!.extras.getCharSequence(it).toString() })
        assertTrue(soonest().matches(Regex("Arriving|\\d+ min")))

        controller.restart().start().resume()
        // Once the screen is back in front, the notification is gone.
        assertNull(shown())
        controller.pause().stop()
        // Stopping again brings the notification back; soonest waits for a time before the
        // notification is dismissed.
        soonest()

        // Dismissing the notification sends its delete intent to the service.
        service.onStartCommand(shadowOf(shown()!!.deleteIntent).savedIntent, 0, 2)
        awaitMain { (shown() == null).takeIf { it } }
        // Dismissal clears the service's tracked stop as well as the notification.
        assertNull(service.tracking)

        controller.restart().start().resume()
        // Leaving the screen with back makes the service stop itself.
        activity.onBackPressed()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
