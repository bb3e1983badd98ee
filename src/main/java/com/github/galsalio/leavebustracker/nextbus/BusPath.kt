package com.github.galsalio.leavebustracker.nextbus

import java.util.Arrays

data class BusPath(val points: Array<BusPathPoint>) {
    // Compare the point arrays by content, not by reference
    override fun equals(other: Any?): Boolean {
        return this === other || (other is BusPath && Arrays.equals(points, other.points))
    }

    /**
     * Content-based hash to match equals; the default array hash would differ between equal paths.
     */
    override fun hashCode(): Int {
        return Arrays.hashCode(points)
    }
}
