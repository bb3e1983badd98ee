/*
 * Bundles a selected agency and route into one value-compared data object.
 */
package com.github.galsalio.leavebustracker.activities

import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Route

data class AgencyRouteSelectionEvent(val agency: Agency, val route: Route)
