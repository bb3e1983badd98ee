/*
 * Pairs one route with one stop as a single value, compared field by field.
 */
package com.github.galsalio.leavebustracker.nextbus

data class RouteAndStop(
    val route: Route,
    val stop: Stop
)
