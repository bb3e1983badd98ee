/*
 * Checks the NextBus client against the local feed. Each call takes a success callback and a
 * failure callback, and call() records whichever one fires while it waits on the main looper.
 * Tests cover agency and route lists, terse and full route configs, and predictions and schedules
 * derived from the feed's timetable. They also cover which commands still answer from the cache
 * once the feed stops, that the cache leaves no files open, and how a feed error reaches the
 * failure callback.
 */
package com.github.galsalio.leavebustracker.nextbus

import com.github.galsalio.leavebustracker.awaitMain
import com.github.galsalio.leavebustracker.startFeed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NextBusTest {
    private val feed = startFeed()
    private val nextbus = NextBus(RuntimeEnvironment.getApplication())

    @After
    fun stopFeed() = feed.stop()

    /** Runs one NextBus call and returns what reached success, or the error that reached failure. */
    private fun <T> call(fn: ((T) -> Unit, (NextBusError) -> Unit) -> Unit): Any {
        var answer: Any? = null
        fn({ answer = it }, { answer = it })
        return awaitMain { answer }
    }

    /**
     * Minute of the day in the default time zone, e.g. 05:06 gives 5 * 60 + 6 = 306.
     */
    private fun minuteOfDay(epoch: Long) = Calendar.getInstance().apply { timeInMillis = epoch }
            .let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    @Test
    fun agenciesAndRoutesComeFromTheFeed() {
        assertEquals(listOf(Agency("metro", "Metro Transit", "California-Northern"), Agency("bayshore", "Bay Shore Shuttle", "California-Northern"),
                Agency("lakeside", "Lakeside Transit", "Ontario")).map { it.toString() },
                (call<List<Agency>> { s, f -> nextbus.getAgencyList(s, f) } as List<*>).map { it.toString() })
        assertEquals(listOf(Route("1", "1-Main Street", "1-Main Street", "", ""), Route("2", "2-Hill Loop", "2-Hill Loop", "", ""),
                Route("N", "N-Night Owl", "N-Night Owl", "", "")),
                call<List<Route>> { s, f -> nextbus.getRouteList("metro", s, f) })
    }

    @Test
    fun routeConfigIsTerseWithoutPathsAndFullWithPaths() {
        // Passing true requests the terse form, which has directions with their stops but leaves
        // paths null.
        val terse = call<RouteConfig> { s, f -> nextbus.getRouteConfig("metro", "1", true, s, f) } as RouteConfig
        assertEquals(Route("1", "1-Main Street", "1-Main Street", "1565c0", "ffffff"), terse.route)
        assertEquals(listOf("Outbound to Harbor Terminal/Outbound", "Inbound to Main St & 1st Ave/Inbound"), terse.directions.map { "${it.title}/${it.name}" })
        assertEquals(listOf("Harbor Terminal", "Main St & 5th Ave", "Main St & 1st Ave"), terse.directions[1].stops.map { it.title })
        assertEquals(Stop("1003", "Harbor Terminal", "Harbor Terminal", 37.783, -122.411, "11003").toString(), terse.directions[1].stops[0].toString())
        assertNull(terse.paths)

        val full = call<RouteConfig> { s, f -> nextbus.getRouteConfig("metro", "1", false, s, f) } as RouteConfig
        // With paths requested, route 1 has one path of three points.
        assertEquals(listOf(listOf(BusPathPoint(37.775, -122.419), BusPathPoint(37.779, -122.415), BusPathPoint(37.783, -122.411))),
                full.paths!!.paths.map { it.points.toList() })
    }

    @Test
    fun predictionsAreTheNextTimetableTimesAfterNow() {
        // Taken before the call, so every prediction time must lie after it.
        val now = System.currentTimeMillis()
        val single = (call<PredictionList> { s, f -> nextbus.getPredictions("metro", "1", "1_out", "1002", s, f) } as PredictionList).predictions
        assertEquals(listOf("1_out", "1_out", "1_out", "1_in", "1_in", "1_in"), single.map { it.dirTag })
        for (p in single) {
            assertTrue(p.epochTime > now)
            assertEquals(listOf("metro", "Metro Transit", "1", "1-Main Street", "1002", "Main St & 5th Ave"),
                    listOf(p.agencyTag, p.agencyTitle, p.routeTag, p.routeTitle, p.stopTag, p.stopTitle))
            // Outbound trips leave at :00, :10, ... and reach this stop 6 minutes later; inbound ones at :05 and 6 minutes.
            assertEquals(if (p.dirTag == "1_out") 6 else 1, minuteOfDay(p.epochTime) % 10)
            // The minutes must be within one minute of the time left, which allows for rounding
            // and for time spent in the call.
            assertEquals((p.epochTime - now) / 60000.0, p.minutes.toDouble(), 1.0)
            // Only the inbound predictions are flagged as delayed.
            assertEquals(p.dirTag == "1_in", p.delayed)
            assertTrue(!p.departure && !p.affectedByLayover)
        }
        assertEquals(listOf("Outbound to Harbor Terminal", "Inbound to Main St & 1st Ave"), single.map { it.dirTitle }.distinct())

        val multi = (call<PredictionList> { s, f ->
            nextbus.getMultiPredictions("metro", listOf(RouteAndStop(Route("2", "", "", "", ""), Stop("2001", "", "", 0.0, 0.0, "")),
                    RouteAndStop(Route("N", "", "", "", ""), Stop("9001", "", "", 0.0, 0.0, ""))), s, f)
        } as PredictionList).predictions
        // Of the two stops asked for, only 2001 answers, with three departures on quarter hours;
        // 9001 has none.
        assertEquals(3, multi.size)
        assertTrue(multi.all { it.stopTag == "2001" && it.departure && it.affectedByLayover && minuteOfDay(it.epochTime) % 15 == 0 })
    }

    @Test
    fun scheduleListsEachDirectionsTimesUnderItsStopTitles() {
        val schedules = (call<Schedules> { s, f -> nextbus.getSchedule("metro", "1", s, f) } as Schedules).directions
        assertEquals(listOf("Outbound", "Inbound"), schedules.map { it.directionName })
        val outbound = schedules[0].stops.associateBy { it.tag }
        assertEquals("Main St & 5th Ave", outbound["1002"]!!.title)
        // 05:00 to 23:40 every ten minutes is 113 trips; stop 1002 is reached six minutes in.
        assertEquals(113, outbound["1002"]!!.times.size)
        // Times are milliseconds from midnight: (5 * 60 + 6) * 60000 = 18,360,000 for 05:06.
        assertEquals((5 * 60 + 6) * 60000L, outbound["1002"]!!.times[0])
    }

    @Test
    fun cachedCommandsAnswerWithTheServerStoppedButPredictionsDoNot() {
        // A first call while the feed runs fills the cache.
        val agencies = call<List<Agency>> { s, f -> nextbus.getAgencyList(s, f) }
        feed.stop()
        assertEquals(agencies, call<List<Agency>> { s, f -> nextbus.getAgencyList(s, f) })
        val error = call<PredictionList> { s, f -> nextbus.getPredictions("metro", "1", "1_out", "1002", s, f) } as NextBusError
        // Predictions are fetched from the feed again, so with the feed down they fail with
        // NETWORK_ERROR.
        assertEquals(NETWORK_ERROR, error.tag)
    }

    @Test
    fun cacheReadsAndWritesLeaveNoFileOpen() {
        // Counts this process's open file descriptors through /proc, which exists only on Linux.
        fun openFiles() = File("/proc/self/fd").list()!!.size
        val before = openFiles()
        repeat(50) {
            nextbus.cache.set("key$it", 60000, "value$it")
            assertEquals("value$it", nextbus.cache.getString("key$it"))
        }
        // Fifty write-and-read rounds must add fewer than ten descriptors, so each cache access
        // has to close its file.
        assertTrue(openFiles() - before < 10)
    }

    @Test
    fun feedErrorReachesFailureAsNextBusError() {
        val error = call<List<Route>> { s, f -> nextbus.getRouteList("nowhere", s, f) } as NextBusError
        // The feed's error message comes through unchanged as the message, tagged NEXTBUS_ERROR.
        assertEquals(NextBusError("Agency parameter \"a=nowhere\" is not valid.", false, NEXTBUS_ERROR), error)
    }
}
