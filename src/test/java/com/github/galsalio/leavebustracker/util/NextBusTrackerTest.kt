/*
 * Checks the tracker that polls predictions for tracked stops and posts the results on an Otto
 * bus. One subscriber collects every Prediction and PredictionList into received. The feed's
 * request log shows which stops each poll asked for. Tests add stops while holding the lock on
 * tracker.tracking, so the first poll sees all of them at once. The three trackers differ only in
 * their two boolean arguments, which decide whether each prediction is posted alone and whether
 * stops are asked for one at a time or in batches.
 */
package com.github.galsalio.leavebustracker.util

import com.github.galsalio.leavebustracker.awaitMain
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.Prediction
import com.github.galsalio.leavebustracker.nextbus.PredictionList
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.Stop
import com.github.galsalio.leavebustracker.startFeed
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NextBusTrackerTest {
    private val feed = startFeed()
    private val nextbus = NextBus(RuntimeEnvironment.getApplication())
    private val bus = Bus()
    private val received = mutableListOf<Any>()
    private val metro = Agency("metro", "Metro Transit", "California-Northern")

    init {
        // Otto finds the @Subscribe methods on the anonymous object's class, and each parameter
        // type selects which posts that method receives.
        bus.register(object {
            @Subscribe fun onPrediction(p: Prediction) { received += p }
            @Subscribe fun onList(p: PredictionList) { received += p }
        })
    }

    @After
    fun stopFeed() = feed.stop()

    /**
     * Every title equals its tag, so only the tags matter.
     */
    private fun combo(route: String, direction: String, stop: String) = TrackingCombo(metro, Route(route, route, route, "", ""),
            Direction(direction, direction, "", arrayOf()), Stop(stop, stop, stop, 0.0, 0.0, ""))

    /**
     * For each request, keeps its s= or stops= parameters, e.g. ["s=1002"] for a single stop, or
     * one "stops=1%7C1001" entry per stop in a batch, where %7C is the URL-encoded | between route
     * and stop.
     */
    private fun stopsAsked() = feed.requests.map { query -> query.split("&").filter { it.startsWith("s=") || it.startsWith("stops=") } }

    @Test
    fun separateRequestsPostEachPrediction() {
        val tracker = NextBusTracker(nextbus, true, 60000, true, bus)
        // Holding the lock keeps the first poll, which starts at once, waiting until both are tracked.
        synchronized(tracker.tracking) {
            tracker.track(combo("1", "1_out", "1002"))
            tracker.track(combo("2", "2_loop", "2001"))
        }
        // Nine posts: stop 1002 lies on both directions of route 1 and gives six, and stop 2001
        // gives three.
        val predictions = awaitMain { received.takeIf { it.size == 9 } }.map { it as Prediction }
        tracker.shutdown()
        assertEquals(listOf("1002", "2001"), predictions.map { it.stopTag }.distinct())
        // One request per stop, each with a single s= parameter.
        assertEquals(listOf(listOf("s=1002"), listOf("s=2001")), stopsAsked())
    }

    @Test
    fun batchesAskForAtMostFiveStopsAndUntrackedStopsAreDropped() {
        val tracker = NextBusTracker(nextbus, false, 60000, false, bus)
        val combos = listOf(combo("1", "1_out", "1001"), combo("1", "1_out", "1002"), combo("1", "1_in", "1003"),
                combo("2", "2_loop", "2001"), combo("2", "2_loop", "2002"), combo("N", "N_out", "9001"))
        // All six combos are tracked under the lock, so one poll sees them all.
        synchronized(tracker.tracking) { combos.forEach { tracker.track(it) } }
        val lists = awaitMain { received.takeIf { it.size == 2 } }.map { it as PredictionList }
        tracker.shutdown()
        // Five stops fill the first batch and the sixth goes into a second.
        assertEquals(listOf(listOf("stops=1%7C1001", "stops=1%7C1002", "stops=1%7C1003", "stops=2%7C2001", "stops=2%7C2002"),
                listOf("stops=N%7C9001")), stopsAsked())
        // 1001 and 1003 lie on both directions of route 1: six predictions each, the other stops three, the owl none.
        assertEquals(listOf(24, 0), lists.map { it.predictions.size })
        // A batched list spans several combos, so each carries NULL_TRACKING_COMBO.
        assertEquals(listOf(NULL_TRACKING_COMBO, NULL_TRACKING_COMBO), lists.map { it.combo })

        // Untracking the owl stop leaves five, which fit in one request.
        tracker.untrack(combos[5])
        feed.requests.clear()
        received.clear()
        // Clearing the log and the received list first means only this poll's requests and posts
        // are counted.
        tracker.predict()
        awaitMain { received.takeIf { it.size == 1 } }
        assertEquals(1, feed.requests.size)
        assertEquals(5, stopsAsked()[0].size)
    }

    @Test
    fun singleRequestsCarryTheirCombo() {
        val tracker = NextBusTracker(nextbus, false, 60000, true, bus)
        val combo = combo("N", "N_out", "9001")
        tracker.track(combo)
        val list = awaitMain { received.firstOrNull() } as PredictionList
        tracker.shutdown()
        // A single request's list carries its combo even when it holds no predictions.
        assertEquals(combo, list.combo)
        assertEquals(0, list.predictions.size)
    }
}
