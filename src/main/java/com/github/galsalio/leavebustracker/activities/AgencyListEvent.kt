/*
 * Holds a list of agencies as a single event payload.
 */
package com.github.galsalio.leavebustracker.activities

import com.github.galsalio.leavebustracker.nextbus.Agency

class AgencyListEvent (
	val data: List<Agency>
)
