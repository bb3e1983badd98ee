// Local replacement for the NextBus public XML feed, which these machines can't reach. It serves
// publicXMLFeed over HTTP on 127.0.0.1 for agencyList, routeList, routeConfig, predictions,
// predictionsForMultiStops and schedule, in the feed's XML, computed from feed-data.xml beside it:
// predictions are the next timetable times after the current time. Runs and tests point the app at
// it through the nextbus.endpoint system property; main() runs it alone.
package nextbusfeed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import javax.xml.parsers.DocumentBuilderFactory

class NextBusFeed(dataFile: File = File("stubs/nextbus-feed/feed-data.xml"), port: Int = 0) {
    /**
     * The data file is parsed once, at construction. A missing or malformed file throws from the
     * constructor, and every request reads this same tree.
     */
    private val data: Element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).documentElement
    /**
     * The server binds only to the loopback address. A backlog of 0 asks for the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The query of every request served, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * This ends with a slash, so callers append publicXMLFeed to it, as main does.
     */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/service/"

    /**
     * answer throws this for a bad agency, route, stop or command, and serve turns it into an
     * Error element inside an ordinary 200 reply.
     */
    private class FeedError(message: String) : Exception(message)

    init {
        /**
         * The context has to be registered before start(). Every request under this path goes
         * through serve.
         */
        server.createContext("/service/publicXMLFeed") { exchange -> serve(exchange) }
    }

    /**
     * It returns the feed itself, so construction and start can be chained, as main does.
     */
    fun start(): NextBusFeed = apply { server.start() }

    /**
     * A delay of 0 means stop does not wait for exchanges that are still running.
     */
    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        // The data file path is resolved against the working directory. A port of 0 lets the
        // system choose a free port, and endpoint reports the port actually bound.
        val query = exchange.requestURI.rawQuery ?: ""
        requests += query
        val params = query.split("&").filter { it.isNotEmpty() }.map {
            // A piece without = gets an empty value: for example, "terse" becomes ("terse", "").
            // URLDecoder also turns + into a space.
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        // Only FeedError is caught. Other exceptions, such as a non-numeric minutes attribute in
        // the data, propagate out of serve.
        val content = try {
            answer(params)
        } catch (e: FeedError) {
            "\n  <Error shouldRetry=\"false\">${escape(e.message!!)}</Error>\n"
        }
        val bytes = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body${attributes(data, "copyright")}>$content</body>\n".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(params: List<Pair<String, String>>): String {
        // If a name repeats, its first value wins.
        fun param(name: String) = params.firstOrNull { it.first == name }?.second
        // The agency is lazy, so agencyList and an unknown command never need a valid a parameter.
        // An unknown agency fails only when first used.
        val agency by lazy { agency(param("a")) }
        return when (val command = param("command")) {
            "agencyList" -> children(data, "agency").joinToString("") { "<agency${attributes(it, "tag", "title", "regionTitle")}/>" }
            "routeList" -> children(agency, "route").joinToString("") { "<route${attributes(it, "tag", "title")}/>" }
            "routeConfig" -> routeConfig(route(agency, param("r")), param("terse").let { it != null && it != "false" })
            "predictions" -> route(agency, param("r")).let { predictions(agency, it, stop(it, param("s"))) }
            "predictionsForMultiStops" -> params.filter { it.first == "stops" }.joinToString("") {
                // Each stops value is route|stop: for example, "5|1234" gives route 5 and stop
                // 1234. The predictions elements follow the order of the parameters.
                route(agency, it.second.substringBefore("|")).let { r -> predictions(agency, r, stop(r, it.second.substringAfter("|"))) }
            }
            "schedule" -> schedule(route(agency, param("r")))
            else -> throw FeedError("Command \"command=$command\" is not valid.")
        }
    }

    /**
     * A missing a parameter never matches any tag, so the error reads a=null.
     */
    private fun agency(tag: String?) = children(data, "agency").firstOrNull { it.getAttribute("tag") == tag }
            ?: throw FeedError("Agency parameter \"a=$tag\" is not valid.")

    private fun route(agency: Element, tag: String?) = children(agency, "route").firstOrNull { it.getAttribute("tag") == tag }
            ?: throw FeedError("Could not get route \"r=$tag\" for agency tag \"a=${agency.getAttribute("tag")}\".")

    private fun stop(route: Element, tag: String?) = children(route, "stop").firstOrNull { it.getAttribute("tag") == tag }
            ?: throw FeedError("Stop \"s=$tag\" is not valid for route \"r=${route.getAttribute("tag")}\".")

    /**
     * Terse output drops the path elements. Any terse value other than "false", including an empty
     * one, counts as terse.
     */
    private fun routeConfig(route: Element, terse: Boolean): String = buildString {
        append("<route${attributes(route, "tag", "title", "color", "oppositeColor")}>")
        children(route, "stop").forEach { append("<stop${attributes(it, "tag", "title", "lat", "lon", "stopId")}/>") }
        children(route, "direction").forEach { direction ->
            append("<direction${attributes(direction, "tag", "title", "name", "useForUI")}>")
            children(direction, "stop").forEach { append("<stop${attributes(it, "tag")}/>") }
            append("</direction>")
        }
        if (!terse) children(route, "path").forEach { path ->
            append("<path>")
            children(path, "point").forEach { append("<point${attributes(it, "lat", "lon")}/>") }
            append("</path>")
        }
        append("</route>")
    }

    /** The next three arrivals after now at the stop, for each direction of the route that serves it. */
    private fun predictions(agency: Element, route: Element, stop: Element): String {
        val now = System.currentTimeMillis()
        val stopTag = stop.getAttribute("tag")
        // Only directions whose stop list contains this stop produce predictions.
        val directions = children(route, "direction").filter { direction -> children(direction, "stop").any { it.getAttribute("tag") == stopTag } }
        val listed = directions.map { direction ->
            val stops = children(direction, "stop")
            // minutes is this stop's offset from the trip's start.
            val minutes = stops.first { it.getAttribute("tag") == stopTag }.getAttribute("minutes").toInt()
            // It counts as a departure only where the stop comes first in the direction.
            val isDeparture = stops.first().getAttribute("tag") == stopTag
            // Both today and tomorrow are tried, so late queries still reach the next morning. For
            // example, with trips 06:00 to 07:00 every 30 and minutes 10, arrivals at 06:10, 06:40
            // and 07:10 on each day are filtered to after now, sorted, and cut to three.
            val next = children(direction, "trips").flatMap { trips ->
                (0L..1L).flatMap { day -> startMinutes(trips).map { start -> Triple(trips, start, epochAt(day, start + minutes)) } }
            }.filter { it.third > now }.sortedBy { it.third }.take(3)
            // Seconds and minutes are truncated: 150 s gives minutes 2. tripTag joins the block
            // and the start minute, for example B1-390.
            direction to next.joinToString("") { (trips, start, epoch) ->
                val seconds = (epoch - now) / 1000
                "<prediction epochTime=\"$epoch\" seconds=\"$seconds\" minutes=\"${seconds / 60}\" isDeparture=\"$isDeparture\"" +
                        (if (trips.getAttribute("layover") == "true") " affectedByLayover=\"true\"" else "") +
                        (if (trips.getAttribute("delayed") == "true") " delayed=\"true\"" else "") +
                        " dirTag=\"${escape(direction.getAttribute("tag"))}\"${attributes(trips, "vehicle", "block")}" +
                        " tripTag=\"${escape(trips.getAttribute("block"))}-$start\"/>"
            }
        }.filter { it.second.isNotEmpty() }
        // This attribute is set only when the stop is on some direction but no direction has an
        // upcoming arrival. Directions without arrivals are left out of the listing.
        val noPredictions = if (listed.isEmpty() && directions.isNotEmpty())
            " dirTitleBecauseNoPredictions=\"${escape(directions.first().getAttribute("title"))}\"" else ""
        return "<predictions agencyTitle=\"${escape(agency.getAttribute("title"))}\" routeTitle=\"${escape(route.getAttribute("title"))}\"" +
                " routeTag=\"${escape(route.getAttribute("tag"))}\" stopTitle=\"${escape(stop.getAttribute("title"))}\"" +
                " stopTag=\"${escape(stopTag)}\"$noPredictions>" +
                listed.joinToString("") { (direction, items) -> "<direction${attributes(direction, "title")}>$items</direction>" } +
                "</predictions>"
    }

    /** One timetable per direction that has trips: the stops in its header, then a row per trip. */
    private fun schedule(route: Element): String {
        // Titles come from the route-level stop list. A direction stop missing from it gets empty
        // text.
        val titles = children(route, "stop").associate { it.getAttribute("tag") to it.getAttribute("title") }
        // Directions without trips produce no timetable.
        return children(route, "direction").filter { children(it, "trips").isNotEmpty() }.joinToString("") { direction ->
            val stops = children(direction, "stop")
            "<route${attributes(route, "tag", "title")} scheduleClass=\"daily\" serviceClass=\"daily\" direction=\"${escape(direction.getAttribute("name"))}\">" +
                    "<header>" + stops.joinToString("") { "<stop tag=\"${escape(it.getAttribute("tag"))}\">${escape(titles[it.getAttribute("tag")] ?: "")}</stop>" } + "</header>" +
                    children(direction, "trips").flatMap { trips -> startMinutes(trips).map { trips to it } }.joinToString("") { (trips, start) ->
                        "<tr blockID=\"${escape(trips.getAttribute("block"))}\">" + stops.joinToString("") {
                            // For example, start 390 plus minutes 15 gives 405, shown as 06:45:00.
                            // epochTime here is milliseconds after midnight, 405 × 60000, and
                            // values past 1440 show hours of 24 or more.
                            val minute = start + it.getAttribute("minutes").toInt()
                            "<stop tag=\"${escape(it.getAttribute("tag"))}\" epochTime=\"${minute * 60000L}\">" +
                                    "%02d:%02d:00".format(minute / 60, minute % 60) + "</stop>"
                        } + "</tr>"
                    } + "</route>"
        }
    }

    /** The minutes after midnight at which the trips start: from first to last, every so many minutes. */
    private fun startMinutes(trips: Element): IntProgression {
        // The time must be hours:minutes in digits, so "6:05" gives 365. Anything else throws
        // NumberFormatException, which is not a FeedError.
        fun minuteOf(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
        // The last time is included only if it falls on a step: 06:00 to 06:50 every 20 gives 360,
        // 380, 400. every must be positive, or step throws.
        return minuteOf(trips.getAttribute("first"))..minuteOf(trips.getAttribute("last")) step trips.getAttribute("every").toInt()
    }

    /**
     * The minutes are added to that day's start in the system zone, so a minute past 1440 lands on
     * the following day.
     */
    private fun epochAt(day: Long, minute: Int): Long =
            LocalDate.now().plusDays(day).atStartOfDay(ZoneId.systemDefault()).plusMinutes(minute.toLong()).toInstant().toEpochMilli()

    /**
     * Only direct children count, unlike getElementsByTagName, which searches all descendants.
     */
    private fun children(parent: Element, name: String): List<Element> =
            (0 until parent.childNodes.length).map { parent.childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

    /**
     * Attributes absent from the data are omitted rather than written empty.
     */
    private fun attributes(element: Element, vararg names: String) = names.filter { element.hasAttribute(it) }
            .joinToString("") { " $it=\"${escape(element.getAttribute(it))}\"" }

    /**
     * & is replaced first, so the entities added afterwards are not escaped again.
     */
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

fun main(args: Array<String>) {
    // With no argument the feed serves on port 8080. A non-numeric argument throws
    // NumberFormatException.
    val feed = NextBusFeed(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("NextBus feed replacement serving ${feed.endpoint}publicXMLFeed")
}
