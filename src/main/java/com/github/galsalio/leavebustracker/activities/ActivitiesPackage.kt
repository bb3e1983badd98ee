/*
 * Supplies shared display and storage-key strings, a process-wide mutable timestamp field, and a
 * comparator that sorts predictions by ascending epochTime.
 */
package com.github.galsalio.leavebustracker.activities

import com.github.galsalio.leavebustracker.nextbus.Prediction

import java.util.Comparator

val BULLET: String = "\u2022"
val FAVORITES: String = "FavoriteTrackingCombos"

var FAVORITES_ACCESSED_AT = -1L

// Orders predictions by epoch time, with null predictions first.
val predictionComparator = object : Comparator<Prediction> {
    override fun compare(a: Prediction?, b: Prediction?): Int {
        // Equality here uses equals(), so two nulls or equal predictions return 0 before the null
        // branches.
        return if(a == b){
            0
        } else if(a == null && b != null){
            -1;
        } else if(b == null && a != null){
            1
        } else {
            // Both operands are non-null by this point, so !! cannot throw; epochTime 5 against 3
            // returns 1.
            if(a!!.epochTime > b!!.epochTime) 1 else {
                if(a.epochTime < b.epochTime) -1 else 0
            }
        }
    }
}
