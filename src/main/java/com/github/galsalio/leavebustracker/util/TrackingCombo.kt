package com.github.galsalio.leavebustracker.util

import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.Stop

/**
 * Groups the agency, route, direction and stop that are tracked together.
 */
data class TrackingCombo(val agency: Agency, val route: Route, val direction: Direction, val stop: Stop)
