/*
 * Holds one immutable prediction record; as a data class it gets value-based equals, hashCode,
 * toString, copy and componentN, so two instances with identical fields compare equal.
 */
package com.github.galsalio.leavebustracker.nextbus

/**
 * Every property is a non-null val set only through the constructor, and nothing here checks that
 * epochTime, seconds and minutes agree with one another.
 */
data class Prediction(val agencyTag: String, val agencyTitle: String,
                      val routeTag: String, val routeTitle: String,
                      val dirTag: String, val dirTitle: String,
                      val stopTag: String, val stopTitle: String,
                      val epochTime: Long,
                      val seconds: Int, val minutes: Int,
                      val departure: Boolean, val delayed: Boolean,
                      val affectedByLayover: Boolean, val vehicle: String,
                      val block: String, val tripTag: String, val timestamp: Long)
