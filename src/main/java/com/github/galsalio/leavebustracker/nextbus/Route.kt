/*
 * Holds a route's tag, two titles and two color strings.
 */
package com.github.galsalio.leavebustracker.nextbus

data class Route(
    val tag: String,
    val title: String,
    val shortTitle: String,
    val color: String,
    val oppositeColor: String
) {

}
