/*
 * Checks the dashboard of favourite stops. Favourites saved in the app's shared preferences appear
 * as rows with times from the local feed. Dragging the first row below the second reorders both
 * the screen and the stored list. Tapping a row opens the predictions screen with that favourite,
 * and the new order survives recreating the activity. The two top-level helpers build favourites
 * with titles derived from their tags and open the same preferences file the activity reads, so
 * the test can seed and read favourites directly.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Context
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.galsalio.leavebustracker.awaitMain
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.Stop
import com.github.galsalio.leavebustracker.showScreen
import com.github.galsalio.leavebustracker.startFeed
import com.github.galsalio.leavebustracker.util.TrackingCombo
import galsalio.leave.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Every title is the tag followed by " title", so favorite("metro", "1", "1_out", "1002") shows
 * "1002 title" in the stop column.
 */
fun favorite(agency: String, route: String, direction: String, stop: String) = TrackingCombo(Agency(agency, "$agency title", ""),
        Route(route, "$route title", route, "", ""), Direction(direction, "$direction title", "", arrayOf()), Stop(stop, "$stop title", stop, 0.0, 0.0, ""))

/**
 * Built anew on each call, so the checks after the drag read the order as stored, not a list held
 * by the test.
 */
fun storedFavorites(): FavoriteStopEditor =
        FavoriteStopEditor(jacksonObjectMapper(), RuntimeEnvironment.getApplication().getSharedPreferences("LeaveBusTracker", Context.MODE_PRIVATE))

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DashboardActivityTest {
    private val feed = startFeed()

    @After
    fun stopFeed() = feed.stop()

    @Test
    fun showsFavoritesWithTheirTimesAndReordersThemByDrag() {
        val favorites = listOf(favorite("metro", "1", "1_out", "1002"), favorite("lakeside", "5", "5_east", "5002"), favorite("metro", "N", "N_out", "9001"))
        // Committed before the activity is built, so the favourites are present when it starts.
        storedFavorites().apply { favorites.forEach { add(it) } }.commit()
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = controller.get()
        var list = activity.findViewById(R.id.list) as RecyclerView
        // Reads from the list's attached child views; since list is a var, after recreation it
        // reads the new activity's rows.
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()

        // The first poll starts as the first favourite is tracked and may miss the others: poll once more at once.
        activity.tracker.predict()
        // Waits until every row's last-updated text has left the "---" placeholder, so each
        // favourite has had an answer.
        awaitMain { (0..2).all { row(it, R.id.last_updated) != "---" }.takeIf { it } }
        assertEquals(listOf("1002 title", "5002 title", "9001 title"), (0..2).map { row(it, R.id.stop) })
        assertTrue(row(0, R.id.prediction).matches(Regex("Arriving|\\d+ min")))
        assertTrue(row(0, R.id.last_updated).startsWith("Last updated at"))
        // The night-owl stop has no upcoming times, so its row shows "None" and keeps "---" as its
        // time.
        assertEquals(listOf("None", "---"), listOf(row(2, R.id.prediction), row(2, R.id.prediction_time)))
        println(showScreen(activity, "dashboard"))

        // A long press starts the drag; moving the first row below the second drops it there.
        val first = list.getChildAt(0)
        val x = first.width / 2f
        val y = first.top + first.height / 2f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // The down event gives the list the gesture's start point; performLongClick then triggers
        // the long press without waiting out a real timeout.
        first.performLongClick()
        // All events share downTime time. Each move steps a quarter of a row height further down,
        // so six steps reach 6 × 0.25 = 1.5 rows, past the second row's middle, where the up event
        // lands.
        for (step in 1..6) list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x, y + step * first.height * 0.25f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + first.height * 1.5f, 0))

        assertEquals(listOf("5002", "1002", "9001"), storedFavorites().all.map { it.stop.tag })
        // Forces a measure and layout pass so the attached child views reflect the moved items
        // before they are read.
        list.measure(list.width, list.height)
        list.layout(list.left, list.top, list.right, list.bottom)
        assertEquals(listOf("5002 title", "1002 title", "9001 title"), (0..2).map { row(it, R.id.stop) })

        // Row 0 now holds favorites[1], the lakeside one, so that is the combo the opened screen
        // must receive as JSON in its tracking extra.
        list.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(NextBusPredictionsActivity::class.java.name, opened.component!!.className)
        assertEquals(favorites[1], jacksonObjectMapper().readValue(opened.getStringExtra("tracking"), TrackingCombo::class.java))

        // recreate destroys and rebuilds the activity; reassigning list points row() at the new
        // instance's views.
        list = controller.recreate().get().findViewById(R.id.list) as RecyclerView
        assertEquals(listOf("5002 title", "1002 title", "9001 title"), (0..2).map { row(it, R.id.stop) })
    }
}
