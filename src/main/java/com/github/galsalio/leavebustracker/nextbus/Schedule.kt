/*
 * Holds one route direction's schedule as text fields plus an array of stops, and overrides
 * equality and hashing so that two schedules match when every field and every stop match element
 * by element.
 */
package com.github.galsalio.leavebustracker.nextbus

import java.util.Arrays

data class Schedule(
    val routeTag: String,
    val routeTitle: String,
    val scheduleClass: String,
    val serviceClass: String,
    val directionName: String,
    val stops: Array<ScheduleStop>
) {
    // Stops are compared and hashed by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Schedule) return false
        // Arrays.equals compares the stops in order through ScheduleStop.equals, so each stop's
        // times array is also compared by content.
        return routeTag == other.routeTag
                && routeTitle == other.routeTitle
                && scheduleClass == other.scheduleClass
                && serviceClass == other.serviceClass
                && directionName == other.directionName
                && Arrays.equals(stops, other.stops)
    }

    override fun hashCode(): Int {
        // This combines the same fields, in the same order, as equals, so equal schedules always
        // get equal hashes.
        var result = routeTag.hashCode()
        result = 31 * result + routeTitle.hashCode()
        result = 31 * result + scheduleClass.hashCode()
        result = 31 * result + serviceClass.hashCode()
        result = 31 * result + directionName.hashCode()
        result = 31 * result + Arrays.hashCode(stops)
        return result
    }
}
