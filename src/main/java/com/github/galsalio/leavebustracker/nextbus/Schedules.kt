package com.github.galsalio.leavebustracker.nextbus

/**
 * Arrays use reference equality, so the generated data class equals and hashCode are overridden to
 * compare directions by content.
 */
data class Schedules(val directions: Array<Schedule>) {
    // Compare the schedule arrays by content rather than by reference
    override fun equals(other: Any?): Boolean {
        return this === other || (other is Schedules && java.util.Arrays.equals(directions, other.directions))
    }

    override fun hashCode(): Int {
        return java.util.Arrays.hashCode(directions)
    }
}
