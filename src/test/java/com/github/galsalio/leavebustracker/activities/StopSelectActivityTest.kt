/*
 * Drives the four-step stop picker, whose pager holds agency, route, direction and stop pages that
 * are each filled from the local feed. Choosing a stop opens the predictions screen with that stop
 * as JSON. Helpers find the current page's fragment by class, wait for its RecyclerView rows, and
 * tap a row by its main text, so each tap must follow a rows() call that saw the page filled. The
 * tests cover back navigation dropping later choices, recovery through the cache after the feed
 * stops, old lists not showing after a new choice, and taps after a pause and resume.
 */
package com.github.galsalio.leavebustracker.activities

import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.galsalio.leavebustracker.awaitMain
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StopSelectActivityTest {
    private val feed = startFeed()
    /**
     * Declared after feed, so the endpoint property is set before the activity is created, since
     * Kotlin initializes properties in declaration order.
     */
    private val controller = Robolectric.buildActivity(StopSelectActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so after controller.recreate it returns the new
     * activity.
     */
    private val activity get() = controller.get()
    /**
     * Indexed by pager position, from page 0 for agencies to page 3 for stops.
     */
    private val pages = listOf(AgenciesListFragment::class.java, RouteSelectionFragment::class.java,
            DirectionSelectionFragment::class.java, StopSelectionFragment::class.java)

    @After
    fun stopFeed() = feed.stop()

    /**
     * Matches the exact class for the current position; the safe call skips null entries in the
     * fragment list.
     */
    private fun page() = activity.supportFragmentManager.fragments.first { it?.javaClass == pages[activity.pager.currentItem] } as StopSelectionPage

    private fun rowViews() = page().recyclerView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * A row that is itself a TextView is read directly; otherwise the label with the given id is
     * looked up inside it.
     */
    private fun text(row: android.view.View, id: Int) = ((row as? TextView) ?: row.findViewById<TextView>(id)).text.toString()

    /** Waits for the shown page's rows and returns their main texts. */
    private fun rows(): List<String> = awaitMain { rowViews().map { text(it, R.id.mainText) }.takeIf { it.isNotEmpty() } }

    /**
     * Throws NoSuchElementException if no attached row has that main text, so rows() must have run
     * first.
     */
    private fun tap(title: String) = rowViews().first { text(it, R.id.mainText) == title }.performClick()

    /**
     * Leaves the pager on the stop page of metro route 1 in the given direction, waiting for each
     * page's rows before tapping.
     */
    private fun walkTo(direction: String) {
        rows()
        tap("Metro Transit")
        rows()
        tap("1-Main Street")
        rows()
        tap(direction)
    }

    @Test
    fun walksAgencyRouteDirectionAndStopToThePredictions() {
        assertEquals(listOf("Bay Shore Shuttle", "Metro Transit", "Lakeside Transit"), rows())
        println(showScreen(activity, "stopselect-agencies"))
        tap("Metro Transit")
        assertEquals(listOf("1-Main Street", "2-Hill Loop", "N-Night Owl"), rows())
        assertEquals(listOf("Routes", "Metro Transit"), listOf(page().headerView.text, page().subheaderView.text).map { it.toString() })
        tap("1-Main Street")
        assertEquals(listOf("Outbound to Harbor Terminal", "Inbound to Main St & 1st Ave"), rows())
        assertEquals(listOf("Outbound", "Inbound"), rowViews().map { text(it, R.id.subText) })
        // On the direction page the subheader joins the agency title and the route tag with a
        // bullet, while the stop page shows full titles.
        assertEquals("Metro Transit \u2022 1", page().subheaderView.text.toString())
        tap("Inbound to Main St & 1st Ave")
        assertEquals(listOf("Harbor Terminal", "Main St & 5th Ave", "Main St & 1st Ave"), rows())
        assertEquals("Metro Transit \u2022 1-Main Street \u2022 Inbound to Main St & 1st Ave", page().subheaderView.text.toString())

        // Recreating keeps the pager on the stop page with its list, and activity now refers to
        // the new instance.
        controller.recreate()
        assertEquals(listOf("Harbor Terminal", "Main St & 5th Ave", "Main St & 1st Ave"), rows())
        tap("Main St & 5th Ave")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(NextBusPredictionsActivity::class.java.name, opened.component!!.className)
        val tracking = jacksonObjectMapper().readValue(opened.getStringExtra("tracking"), TrackingCombo::class.java)
        // The extra carries the tag of every choice plus the stop's title.
        assertEquals(listOf("metro", "1", "1_in", "1002", "Main St & 5th Ave"),
                listOf(tracking.agency.tag, tracking.route.tag, tracking.direction.tag, tracking.stop.tag, tracking.stop.title))
    }

    @Test
    fun backGoesOnePageBackAndDropsTheLaterChoices() {
        walkTo("Outbound to Harbor Terminal")
        rows()
        // Page 3 is the stop page.
        assertEquals(3, activity.pager.currentItem)
        // Each page keeps its own choice and drops those of the pages after it.
        activity.onBackPressed()
        assertEquals(listOf(2, null, "1_out"), listOf(activity.pager.currentItem, activity.stop, activity.direction!!.tag))
        // The toolbar home item goes back one page, just like the back button.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(listOf(1, null, "1"), listOf(activity.pager.currentItem, activity.direction, activity.route!!.tag))
        activity.onBackPressed()
        assertEquals(listOf(0, null, "metro"), listOf(activity.pager.currentItem, activity.route, activity.agency!!.tag))
        activity.onBackPressed()
        // Back on the first page finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFeedErrorShowsItsMessageAndGoesOnePageBack() {
        walkTo("Outbound to Harbor Terminal")
        rows()
        // Three backs return to the agencies page before the feed is stopped.
        repeat(3) { activity.onBackPressed() }
        rows()
        feed.stop()
        // Lakeside's routes were never loaded, so with the feed down this tap fails.
        tap("Lakeside Transit")
        awaitMain { ShadowToast.getTextOfLatestToast() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error: "))
        // The failure moves the pager back one page, to the agencies.
        assertEquals(0, activity.pager.currentItem)
        // The agency and the route that loaded before the failures load again, from the cache.
        tap("Metro Transit")
        assertEquals(listOf("1-Main Street", "2-Hill Loop", "N-Night Owl"), rows())
        // Route 2's directions were never loaded either, so this tap fails and the pager falls
        // back to the routes page.
        tap("2-Hill Loop")
        awaitMain { activity.pager.currentItem.takeIf { it == 1 } }
        tap("1-Main Street")
        assertEquals(listOf("Outbound to Harbor Terminal", "Inbound to Main St & 1st Ave"), rows())
    }

    @Test
    fun onlyTheLastChosenAgencysRoutesAndRoutesDirectionsShow() {
        rows()
        tap("Metro Transit")
        activity.onBackPressed()
        tap("Lakeside Transit")
        // Only Lakeside's route shows, although Metro's routes were loaded first.
        assertEquals(listOf("5-Lakeshore"), rows())
        activity.onBackPressed()
        tap("Metro Transit")
        rows()
        tap("1-Main Street")
        activity.onBackPressed()
        tap("2-Hill Loop")
        // Only route 2's single direction shows, not route 1's two.
        assertEquals(listOf("Loop via Summit Rd"), rows())
    }

    @Test
    fun pagesKeepListeningAfterAPauseWithoutAStop() {
        rows()
        controller.pause().resume()
        tap("Metro Transit")
        assertEquals(listOf("1-Main Street", "2-Hill Loop", "N-Night Owl"), rows())
        controller.pause()
    }
}
