/*
 * Bundles a route with its directions and optional paths; equality and hashing depend on the route
 * only.
 */
package com.github.galsalio.leavebustracker.nextbus

data class RouteConfig(val route: Route, val directions: Array<Direction>, val paths: BusPaths?) {
    // Configs are identified by their route alone.
    override fun equals(other: Any?): Boolean {
        return if (other is RouteConfig) other.route == route else false
    }

    override fun hashCode(): Int {
        // Hashing the route alone matches equals, so sets and maps treat configs for the same
        // route as one key.
        return route.hashCode()
    }
}
