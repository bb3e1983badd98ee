/*
 * Holds success and failure callbacks; an omitted failure callback does nothing.
 */
package com.github.galsalio.leavebustracker.nextbus

class Promise<T>(val success: (value: T) -> Unit, val failure: (error: NextBusError) -> Unit = {}) {

}
