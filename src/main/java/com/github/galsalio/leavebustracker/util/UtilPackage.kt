/*
 * Provides Android helpers as extension functions: a tracking combination whose fields all hold
 * "NULL" text and zero coordinates, a check for a running service, opening the about screen, and
 * toasts from a resource id or a string.
 */
package com.github.galsalio.leavebustracker.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.github.galsalio.leavebustracker.activities.AboutActivity
import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.Direction
import com.github.galsalio.leavebustracker.nextbus.Route
import com.github.galsalio.leavebustracker.nextbus.Stop

val NULL_TRACKING_COMBO = TrackingCombo(
        Agency("NULL", "NULL", "NULL"),
        Route("NULL", "NULL", "NULL", "NULL", "NULL"),
        Direction("NULL", "NULL", "NULL", arrayOf(Stop("NULL", "NULL", "NULL", 0.0, 0.0, "NULL"))),
        Stop("NULL", "NULL", "NULL", 0.0, 0.0, "NULL")
)

/**
 * Compares the class's fully qualified name with each running service's component class name;
 * returns true on the first match and false when none match or the list is empty.
 */
fun Context.isServiceRunning(serviceClass: Class<Any>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Passing Integer.MAX_VALUE as the limit keeps the count from cutting off any running service.
    val list = manager.getRunningServices(Integer.MAX_VALUE)
    for (service in list) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

fun Activity.openLeaveAbout() {
    val openAbout = Intent(this, AboutActivity::class.java)
    startActivity(openAbout)
}

/**
 * The msg value is a string resource id, resolved with getString before the toast is built.
 */
fun Context.toast(msg: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, getString(msg), length).show()
}

fun Context.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, length).show()
}
