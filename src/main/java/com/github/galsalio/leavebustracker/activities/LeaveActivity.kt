/*
 * Base activity that gives each subclass a Kotlin-aware Jackson mapper, a lazily built event bus
 * and a favorites editor over the app's private preferences, and starts crash reporting on create.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.ActionBarActivity
import com.crashlytics.android.Crashlytics
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.squareup.otto.Bus
import io.fabric.sdk.android.Fabric

abstract class LeaveActivity : ActionBarActivity() {
    val mapper = jacksonObjectMapper()
    val bus by lazy { Bus() }
    /**
     * The editor is built on first use, so prefs() runs only after the activity has a context.
     */
    val favorites by lazy { FavoriteStopEditor(mapper, prefs()) }

    fun prefs(): SharedPreferences = getSharedPreferences("LeaveBusTracker", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
    }
}
