/*
 * Wraps a NextBusError in an unchecked exception that reuses its message.
 */
package com.github.galsalio.leavebustracker.nextbus

class NextBusException(val nextbusError: NextBusError) : RuntimeException(nextbusError.message)
