/*
 * Carries an error message and a retry flag; the tag defaults to NEXTBUS_ERROR.
 */
package com.github.galsalio.leavebustracker.nextbus

data class NextBusError(
    val message: String,
    val retry: Boolean,
    val tag: String = NEXTBUS_ERROR
)
