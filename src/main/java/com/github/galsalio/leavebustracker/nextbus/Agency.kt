package com.github.galsalio.leavebustracker.nextbus

// Agencies are identified by their tag alone
data class Agency(val tag: String, val title: String, val regionTitle: String) {
    override fun equals(other: Any?): Boolean {
        return (other is Agency && other.tag == tag)
    }

    /**
     * Hash only the tag, so agencies that are equal by tag share a hash code.
     */
    override fun hashCode(): Int {
        return tag.hashCode()
    }
}
