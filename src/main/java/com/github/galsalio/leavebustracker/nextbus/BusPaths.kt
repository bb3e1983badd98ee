package com.github.galsalio.leavebustracker.nextbus

import java.util.Arrays

data class BusPaths(val paths: Array<BusPath>) {
    // Compare the path arrays by content, not by reference
    override fun equals(other: Any?): Boolean {
        return this === other || (other is BusPaths && Arrays.equals(paths, other.paths))
    }

    /**
     * Arrays.hashCode calls each BusPath's hashCode, which in turn hashes its points by content.
     */
    override fun hashCode(): Int {
        return Arrays.hashCode(paths)
    }
}
