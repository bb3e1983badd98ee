/*
 * Holds one latitude/longitude pair; BusPath compares its arrays of these point by point.
 */
package com.github.galsalio.leavebustracker.nextbus

/**
 * The generated equals compares lat and lon, which BusPath's Arrays.equals relies on.
 */
data class BusPathPoint(val lat: Double, val lon: Double)
