/*
 * Runs an Android service that keeps one notification showing how soon the next bus reaches a
 * tracked stop. A bound client calls track with a combo, which swaps in a new NextBusTracker,
 * subscribes this service to the tracker's Otto bus and posts a placeholder notification. Each
 * PredictionList from the bus picks the earliest arrival and rebuilds the notification, while
 * errors become toasts. Dismissing the notification restarts the service with a delete extra that
 * leads to untrack, as do onDestroy and killPredictionsService.
 */
package com.github.galsalio.leavebustracker.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.Toast

import com.github.galsalio.leavebustracker.activities.NextBusPredictionsActivity
import com.github.galsalio.leavebustracker.nextbus.NETWORK_ERROR
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.NextBusError
import com.github.galsalio.leavebustracker.nextbus.Prediction
import com.github.galsalio.leavebustracker.nextbus.PredictionList
import com.github.galsalio.leavebustracker.util.NextBusTracker
import com.github.galsalio.leavebustracker.util.TrackingCombo
import com.squareup.otto.Subscribe

import galsalio.leave.app.R

import java.util.Date

class NextBusPredictionNotificationService : Service()
{
    /**
     * Null whenever nothing is tracked; untrack checks it to decide whether there is a bus
     * subscription and tracker to tear down.
     */
    var tracker: NextBusTracker? = null
    var tracking: TrackingCombo? = null

    val serviceBinder = NextBusPredictionsServiceBinder(this)

    val nextbus by lazy { NextBus(this) }

    var triptag: String = ""

    val notificationManager : NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    private val TAG = "LeaveBusTracker#PredictionsService"
    /**
     * A fixed id makes every notify call replace the same notification and lets cancel remove it.
     */
    val notificationId = 1
    /**
     * Shared builder keeps the icon, title and text set in createNotification, so prediction
     * updates only change the content info.
     */
    val notificationBuilder by lazy { NotificationCompat.Builder(this) }

    override fun onBind(workIntent: Intent): IBinder?
    {
        return serviceBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // A null intent comes when the system restarts the sticky service; it is ignored and
        // nothing is tracked.
        if(intent != null)
        {
            super.onStartCommand(intent, flags, startId)

            // Sent by the notification's delete intent when the user dismisses it
            if(intent.hasExtra("delete") && intent.getBooleanExtra("delete", false))
            {
                // Queues untrack on the main thread to run after this call returns, rather than
                // inside it.
                val handler = Handler(mainLooper)
                handler.post { untrack() }
            }
        }

        // Asks the system to recreate the service after it is killed, which is where the null
        // intent above comes from.
        return START_STICKY
    }

    fun track(combo: TrackingCombo, ttag: String)
    {
        // Only one tracker runs at a time, so the previous one is shut down before its replacement
        // is created.
        if(this.tracker != null)
        {
            this.tracker!!.shutdown()
            this.tracker = null
        }

        this.tracking = combo
        this.triptag = ttag
        this.tracker = NextBusTracker(nextbus, false)
        // Subscribes before track starts so the service is already listening when results are
        // posted.
        this.tracker!!.bus.register(this)
        this.tracker!!.track(combo)

        createNotification()
    }

    fun untrack()
    {
        if(this.tracker != null) {
            this.triptag = ""
            this.tracker?.bus?.unregister(this)
            this.tracker?.shutdown()
            this.tracker = null
        }

        this.tracking = null

        destroyNotification()
    }

    fun createNotification()
    {
        if(this.tracking != null) {
            this.notificationBuilder.setSmallIcon(R.drawable.ic_directions_bus_white_36dp)
            this.notificationBuilder.setContentTitle(tracking!!.stop.title)
            this.notificationBuilder.setContentText(tracking!!.direction.title).setOnlyAlertOnce(true)
            // Placeholder shown until the first prediction arrives.
            this.notificationBuilder.setContentInfo("---")

            displayNotification()
        }
    }

    fun displayNotification()
    {
        val openIntent = Intent(this, NextBusPredictionsActivity::class.java)
        val openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0)

        val deleteIntent = Intent(this, NextBusPredictionNotificationService::class.java)
        deleteIntent.putExtra("delete", true)
        // Tapping opens the predictions screen; dismissing sends the delete extra back to
        // onStartCommand.
        val deletePendingIntent = PendingIntent.getService(this, 0, deleteIntent, 0)

        notificationBuilder.setContentIntent(openPendingIntent)
        notificationBuilder.setDeleteIntent(deletePendingIntent)

        val notification = notificationBuilder.build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notificationManager.notify(notificationId, notification)
    }

    fun destroyNotification()
    {
        notificationManager.cancel(notificationId)
    }

    @Subscribe
    fun onReceivePrediction(p: PredictionList)
    {
        // Keeps the smallest epochTime, e.g. arrivals at 5000 and 3000 leave 3000; an empty list
        // leaves ref null and shows the placeholder.
        var ref: Prediction? = null

        // Keep the prediction that arrives soonest
        for(prediction in p.predictions)
        {
            if(ref == null) ref = prediction
            else if(ref.epochTime > prediction.epochTime) ref = prediction
        }

        if(ref == null)
            notificationBuilder.setContentInfo("---")
        else
            notificationBuilder.setContentInfo(getStringForEpochTime(ref.epochTime))

        displayNotification()
    }

    @Subscribe
    fun onReceiveError(error: NextBusError)
    {
        val str: Int
        if(error.tag == NETWORK_ERROR)
            str = R.string.network_error
        else
            str = R.string.nextbus_error

        Toast.makeText(this, "${getString(str)}: ${error.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * Integer division by 60000 truncates to whole minutes: 150000 ms ahead gives 2 with the
     * plural unit, 90000 gives 1 with the singular, 30000 gives 0 and the arriving text, and a
     * past time gives the arrived text.
     */
    fun getStringForEpochTime(future: Long): String
    {
        val now = Date().time
        val delta = future - now
        val str: String

        if(delta < 0) str = getString(R.string.arrived_short)
        else
        {
            val min = delta / 60000
            if (min == 0L) str = getString(R.string.arriving_short)
            else if(min > 1) str = "$min ${getString(R.string.minutes_short)}"
            else str = "$min ${getString(R.string.minute_short)}"
        }

        return str
    }

    override fun onTaskRemoved(rootIntent: Intent?)
    {
        super.onTaskRemoved(rootIntent)
        // Stops the service when its task is removed; onDestroy then untracks.
        this.stopSelf()
    }

    override fun onCreate()
    {
        super.onCreate()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // untrack also unregisters from the tracker's bus.
        this.untrack()
    }

    fun killPredictionsService()
    {
        // untrack runs again from onDestroy, but by then the tracker is null, so it only cancels
        // the notification again.
        this.untrack()

        stopSelf()
    }

    /**
     * Hands bound clients the service instance so they can call track and untrack directly.
     */
    class NextBusPredictionsServiceBinder(val service: NextBusPredictionNotificationService) : Binder()
}
