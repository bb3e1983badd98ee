package com.github.galsalio.leavebustracker.nextbus

/**
 * Two stops with the same tag are equal even if title, position or stopId differ.
 */
data class Stop(val tag: String, val title: String, val shortTitle: String, val lat: Double, val lon: Double, val stopId: String) {
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Stop -> other.tag == this.tag
            else -> false
        }
    }

    // Stops are identified by their tag alone, so the hash must match equals
    override fun hashCode(): Int {
        return tag.hashCode()
    }
}
