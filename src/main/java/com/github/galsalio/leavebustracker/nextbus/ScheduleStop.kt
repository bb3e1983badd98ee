/*
 * Names a stop by tag and title and holds its times as an array of Long values.
 */
package com.github.galsalio.leavebustracker.nextbus

import java.util.Arrays

data class ScheduleStop(
    val tag: String,
    val title: String,
    val times: Array<Long>
) {
    // Times are compared and hashed by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduleStop) return false
        return tag == other.tag
                && title == other.title
                && Arrays.equals(times, other.times)
    }

    /**
     * This uses the same three fields as equals, so equal stops share a hash code.
     */
    override fun hashCode(): Int {
        var result = tag.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + Arrays.hashCode(times)
        return result
    }
}
