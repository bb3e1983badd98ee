/*
 * Converts parsed Nextbus XML documents into the package's model objects: agencies, routes, route
 * configurations, predictions and schedules. Each public __get function first calls
 * handleNextBusError, which throws NextBusException when the root's first child element is an
 * error tag, and only then walks the elements it needs. A route configuration builds a tag-to-stop
 * map from the route's own stop children and resolves each direction's stop references through it.
 * Predictions from every predictions element are flattened into one list that shares a single
 * capture timestamp.
 */
package com.github.galsalio.leavebustracker.nextbus

import java.util.Date
import kotlin.dom.childElements
import kotlin.dom.elements
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Nextbus API Report errors codes
 */
val NETWORK_ERROR = "network"
/**
 * Passed as the third NextBusError argument when a route configuration document has no route
 * element.
 */
val NEXTBUS_ERROR = "nextbus"

/**
 * Parse the error tag from the document, if there is one.
 *
 * @param xml document to parse error tag from
 */
internal fun handleNextBusError(xml: Document) {
    // Only the first child element of the root is checked, so an error tag anywhere else in the
    // document is not detected; text such as indentation before it is skipped.
    if (xml.firstChild is Element) {
        // The root is only examined when the document's first child node is an element, so a
        // leading comment or doctype node makes this check fail.
        val top = xml.firstChild as Element
        val firstElement = top.childElements().firstOrNull()
        if (firstElement != null) {
            val tagName = firstElement.tagName
            // The comparison ignores case, so "Error" and "ERROR" also match.
            if (tagName.toLowerCase() == "error") {
                handleNextBusErrorTag(firstElement)
            }
        }
    }
}

/**
 * Parse the error tag directly, extracting the error information
 *
 * @param elem Element of the error tag to handle
 */
internal fun handleNextBusErrorTag(elem: Element) {
    // This is true only when the attribute is present and equals "true" ignoring case. For
    // example, "TRUE" gives true, while "yes" or a missing attribute gives false.
    val shouldRetry = (if (elem.hasAttribute("shouldRetry")) elem.getAttribute("shouldRetry") else "false").toLowerCase() == "true"
    // This always throws, so any parse that calls it stops here. The message is the tag's whole
    // text content, including the text of nested elements.
    throw NextBusException(NextBusError((elem.textContent), shouldRetry))
}

fun __getAgencyList(xml: Document): List<Agency> {
    // The error check runs first, so an error reply throws instead of yielding an empty list.
    handleNextBusError(xml)

    val result = ArrayList<Agency>()

    // Agency elements are matched by tag name at any depth under the document.
    xml.elements("agency").forEach {
        val tag = it.getAttribute("tag")
        if(tag != null) {
            val title = it.getAttribute("title")
            val regionTitle = it.getAttribute("regionTitle")
            result.add(Agency(tag, title, regionTitle))
        }
    }

    return result
}

fun __getRouteList(xml: Document): List<Route> {
    handleNextBusError(xml)

    val result = ArrayList<Route>()

    xml.elements("route").forEach {
        val tag = it.getAttribute("tag")
        if(tag != null) {
            val title = it.getAttribute("title")
            // The title is used for both name arguments. The color fields are empty because route
            // list entries carry no colors.
            result.add(Route(tag, title, title, "", ""))
        }
    }
    return result
}

fun __getRouteConfig(xml: Document, terse: Boolean): RouteConfig {
    handleNextBusError(xml)

    // Only the first route element is used. A document with none throws with shouldRetry false.
    val routeXML = xml.elements("route").firstOrNull() ?: throw NextBusException(NextBusError("No route element found", false, NEXTBUS_ERROR))
    val routeTag = routeXML.getAttribute("tag")
    val routeTitle: String  = routeXML.getAttribute("title") ?: ""
    val routeColor = routeXML.getAttribute("color") ?: ""
    val oppositeColor = routeXML.getAttribute("oppositeColor") ?: ""

    val route = Route(routeTag, routeTitle, routeTitle, routeColor, oppositeColor)

    /* Stops of the route by tag, used to resolve the stops of each direction */
    val stopsMap: MutableMap<String, Stop> = HashMap()

    // Only direct children are read, so the stop references nested inside direction elements are
    // not put into the map.
    routeXML.childElements().forEach {
        if(it.tagName == "stop") {
            val tag = it.getAttribute("tag")
            if(tag != null) {
                val title: String = it.getAttribute("title") ?: ""
                val lat: String = it.getAttribute("lat") ?: "0.0"
                val lon: String = it.getAttribute("lon") ?: "0.0"
                val stopId: String = it.getAttribute("stopId") ?: "---"
                val stop = Stop(tag, title, title, lat.toDouble(), lon.toDouble(), stopId)
                // A duplicate stop tag replaces the earlier stop.
                stopsMap.put(tag, stop)
            }
        }
    }

    val directions: MutableList<Direction> = ArrayList()
    routeXML.elements("direction").forEach {
        val dirTag = it.getAttribute("tag")
        if(dirTag != null) {
            val dirTitle: String = it.getAttribute("title") ?: ""
            val dirName: String = it.getAttribute("name") ?: ""
            val useForUI: Boolean = it.getAttribute("useForUI") == "true"

            val dirStops: MutableList<Stop> = ArrayList()
            it.elements("stop").forEach {
                val stopTag = it.getAttribute("tag")
                if (stopTag != null) {
                    // Tags that are not in the route's stop map are skipped, and the rest keep the
                    // direction's document order.
                    val stop = stopsMap[stopTag]
                    if (stop != null) dirStops += stop
                }
            }
            val direction = Direction(dirTag, dirTitle, dirName, dirStops.toTypedArray())
            directions += direction
        }
    }

    // Terse mode skips parsing the path elements and passes null instead of BusPaths.
    val config = if (!terse) {

        /* Get the paths */
        val paths: MutableList<BusPath> = ArrayList()
        routeXML.elements("path").forEach {
            val pathPoints: MutableList<BusPathPoint> = ArrayList()
            // Each path element becomes one BusPath whose points keep document order.
            it.elements("point").forEach {
                val lat: String = it.getAttribute("lat") ?: "0.0"
                val lon: String = it.getAttribute("lon") ?: "0.0"
                val pathPoint = BusPathPoint(lat.toDouble(), lon.toDouble())
                pathPoints += pathPoint
            }
            val busPath = BusPath(pathPoints.toTypedArray())
            paths += busPath
        }

        RouteConfig(route, directions.toTypedArray(), BusPaths(paths.toTypedArray()))
    }
    else {
        RouteConfig(route, directions.toTypedArray(), null)
    }

    return config
}

fun __getPredictions(agencyTag: String, xml: Document): PredictionList {
    handleNextBusError(xml)

    val predictions: MutableList<Prediction> = ArrayList()
    // One timestamp is taken before the loop, so every prediction in the result records the same
    // capture time.
    val stamp = Date().time
    // All predictions elements append into the same list, in document order.
    for(i in xml.elements("predictions")) {
        extractPredictions(agencyTag, i, predictions, stamp)
    }

    return PredictionList(predictions.toTypedArray())
}

/**
 * Appends to the caller's list rather than returning a new one. The default timestamp applies only
 * when this is called on its own.
 */
internal fun extractPredictions(
    agencyTag: String,
    xml: Element,
    list: MutableList<Prediction>,
    timestamp: Long = Date().time) {

    val agencyTitle: String = xml.getAttribute("agencyTitle") ?: ""

    val routeTitle: String = xml.getAttribute("routeTitle") ?: ""
    val routeTag: String = xml.getAttribute("routeTag") ?: ""
    val stopTitle: String = xml.getAttribute("stopTitle") ?: ""
    val stopTag: String = xml.getAttribute("stopTag") ?: ""

    xml.elements("direction").forEach {
        val dirTitle: String = it.getAttribute("title") ?: ""

        // One Prediction is made per prediction element. It combines the parent's agency, route
        // and stop attributes with the enclosing direction's title.
        it.elements("prediction").forEach {
            val epoch: String = it.getAttribute("epochTime") ?: "0"
            val seconds: String = it.getAttribute("seconds") ?: "0"
            val minutes: String = it.getAttribute("minutes") ?: "0"

            // These conversions throw NumberFormatException on non-numeric values.
            val epochTime = epoch.toLong()
            val secs = seconds.toInt()
            val mins = minutes.toInt()
            val delayed = it.getAttribute("delayed") == "true"
            val isDeparture = it.getAttribute("isDeparture") == "true"
            val affectedByLayover = it.getAttribute("affectedByLayover") == "true"
            // The direction tag is read from the prediction element itself, not from its enclosing
            // direction element.
            val dirTag = it.getAttribute("dirTag") ?: ""
            val vehicle = it.getAttribute("vehicle") ?: ""
            val block = it.getAttribute("block") ?: ""
            val tripTag = it.getAttribute("tripTag") ?: ""

            val prediction = Prediction(
                agencyTag, agencyTitle,
                routeTag, routeTitle,
                dirTag, dirTitle,
                stopTag, stopTitle,
                epochTime, secs, mins,
                isDeparture, delayed, affectedByLayover,
                vehicle, block, tripTag,
                timestamp)
            list += prediction
        }
    }
}

fun __getSchedules(xml: Document): Schedules {
    handleNextBusError(xml)

    val schedules: MutableList<Schedule> = ArrayList()
    // Each route element becomes its own Schedule.
    xml.elements("route").forEach {
        schedules += __getSchedule(it)
    }
    return Schedules(schedules.toTypedArray())
}

fun __getSchedule(root: Element): Schedule {

    val routeTag = root.getAttribute("tag") ?: "???"
    val routeTitle = root.getAttribute("title") ?: "???"
    val routeScheduleClass = root.getAttribute("scheduleClass") ?: "???"
    val serviceClass = root.getAttribute("serviceClass") ?: "???"
    val direction = root.getAttribute("direction") ?: "???"

    val scheduleStops: MutableMap<String, Pair<String, MutableList<Long>>> = HashMap()

    // Only stops listed in the first header get an entry, each starting with an empty time list. A
    // repeated header tag resets that stop's list.
    root.elements("header").firstOrNull()
        ?.elements("stop")
        ?.forEach {
            val stopTag: String = it.getAttribute("tag") ?: "???"
            val stopTitle: String = it.textContent ?: stopTag
            val times: MutableList<Long> = ArrayList()
            scheduleStops.put(stopTag, Pair(stopTitle, times))
        }

    /* Get all the stops and their times. */
    root.elements("tr").forEach {
        it.elements("stop").forEach {
            val epochTimeString: String = it.getAttribute("epochTime") ?: "0"
            // Times are appended in row order. For example, two tr rows that each hold stop A with
            // epochTime 100 and 200 give A the list [100, 200]. Stops whose tag is not in the
            // header are ignored.
            scheduleStops.get(it.getAttribute("tag"))?.second?.add(epochTimeString.toLong())
        }
    }

    /* Convert to ScheduleStop */
    val tempStops: MutableList<ScheduleStop> = ArrayList()
    // HashMap iteration order is unspecified, so the stops may not follow the header's order.
    scheduleStops.forEach {
        tempStops += ScheduleStop(it.key, it.value.first, it.value.second.toTypedArray())
    }

    return Schedule(routeTag, routeTitle, routeScheduleClass, serviceClass, direction, tempStops.toTypedArray())
}
