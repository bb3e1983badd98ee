/*
 * Describes one direction and its stops; equality and hashing use only the tag.
 */
package com.github.galsalio.leavebustracker.nextbus

data class Direction(
    val tag: String,
    val title: String,
    val name: String,
    val stops: Array<Stop>
) {
    // Directions are identified by their tag alone.
    override fun equals(other: Any?) = if (other is Direction) {
        other.tag == this.tag
    } else {
        super.equals(other)
    }

    /**
     * Hashing only the tag keeps hashCode consistent with equals.
     */
    override fun hashCode() = tag.hashCode()
}
