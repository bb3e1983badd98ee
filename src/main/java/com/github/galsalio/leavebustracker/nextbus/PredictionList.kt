package com.github.galsalio.leavebustracker.nextbus

import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.github.galsalio.leavebustracker.util.NULL_TRACKING_COMBO

/**
 * Data Structure that holds a list of predictions and its tracking combo.
 */
data class PredictionList(val predictions: Array<Prediction>, var combo: TrackingCombo = NULL_TRACKING_COMBO) {

}
