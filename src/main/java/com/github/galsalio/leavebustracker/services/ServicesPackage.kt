/*
 * Declares a single top-level string constant, TRACK_NEAREST, for the services package.
 */
package com.github.galsalio.leavebustracker.services

val TRACK_NEAREST = "LeaveBusTracker#Constant#Track-Nearest"
