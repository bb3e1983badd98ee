/*
 * Polls predictions for a set of tracked stops and posts the results to an Otto event bus. Calling
 * track registers a combo and starts a daemon timer, which calls predict every period
 * milliseconds. predict turns the combos into request closures, queued either one per combo or in
 * batches of up to five per agency, and then starts the queue. Each closure sends its request and
 * then runs the next closure, so the requests are sent one after another. Results are posted per
 * prediction or as whole lists, and failures are posted as they come.
 */
package com.github.galsalio.leavebustracker.util

import com.github.galsalio.leavebustracker.nextbus.Agency
import com.github.galsalio.leavebustracker.nextbus.NextBus
import com.github.galsalio.leavebustracker.nextbus.PredictionList
import com.github.galsalio.leavebustracker.nextbus.RouteAndStop
import com.squareup.otto.Bus
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.TimerTask

class NextBusTracker(
    public val nextbus: NextBus,
    public val fragment: Boolean = true,
    public val period: Long = 15000,
    public val separateRequests: Boolean = true,
    public val bus: Bus = Bus()
) {
    public var timer: Timer? = null
    /**
     * Stops initTimer from scheduling the task a second time; shutdown resets it.
     */
    public var timerInitialized: Boolean = false

    // TODO: Possibly just limit tracked above certain number to trigger multi predictions
    public val tracking: HashMap<Agency, ArrayList<TrackingCombo>> = hashMapOf()
    public val queue: Queue<() -> Unit> = LinkedList()

    public fun initTimer() {
        if (!timerInitialized) {
            if (timer == null) {
                timer = Timer("NextBusTracker", true)
            }
            // A delay of 0 makes the first poll run at once rather than one period after tracking
            // starts.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    predict()
                }
            }, 0, period)
            timerInitialized = true
        }
    }

    public fun clear() = synchronized(tracking) {
        tracking.clear()
    }

    public fun shutdown() {
        timerInitialized = false
        timer?.cancel()
        // A cancelled Timer cannot be scheduled again, so it is dropped here and initTimer builds
        // a new one.
        timer = null
    }

    public fun predict() = synchronized(tracking) {
        if (separateRequests) {
            for (list in tracking.values) {
                for (combo in list) {
                    queueUpSingle(combo)
                }
            }
        } else {
            for (agency in tracking.keys) {
                // Batch at most 5 stops into each multi-prediction request
                var list = arrayListOf<TrackingCombo>()
                // Twelve combos for one agency become batches of 5, 5 and 2.
                for (combo in tracking[agency]!!) {
                    list.add(combo)
                    if (list.size >= 5) {
                        queueUp(list)
                        list = arrayListOf()
                    }
                }
                if (list.size > 0) {
                    queueUp(list)
                }
            }
        }

        consumeQueue()
    }

    // Runs the next queued request; each request consumes the following one after it is sent
    public fun consumeQueue() {
        // Monitors are reentrant, so the nested consumeQueue call made by a running closure can
        // take this same lock.
        synchronized(queue) {
            if (queue.peek() != null) {
                val fn = queue.poll()
                fn.invoke()
            }
        }
    }

    public fun queueUp(ls: ArrayList<TrackingCombo>) {
        synchronized(queue) {
            queue.add {
                // The batch is never empty and comes from a single agency's list, so the first
                // combo's agency tag applies to all of them.
                nextbus.getMultiPredictions(ls[0].agency.tag,
                    ls.map { RouteAndStop(it.route, it.stop) },
                    success = { onReceivePredictions(it) },
                    failure = { bus.post(it) })
                consumeQueue()
            }
        }
    }

    public fun queueUpSingle(combo: TrackingCombo) {
        synchronized(queue) {
            queue.add {
                nextbus.getPredictions(
                    combo.agency.tag,
                    combo.route.tag,
                    combo.direction.tag,
                    combo.stop.tag,
                    success = { onReceivePredictions(it, combo) },
                    failure = { bus.post(it) }
                )
                consumeQueue()
            }
        }
    }

    /**
     * Multi-prediction results arrive without a combo, so the default combo is used for them.
     */
    public fun onReceivePredictions(ls: PredictionList, combo: TrackingCombo = NULL_TRACKING_COMBO) {
        ls.combo = combo
        if (fragment) {
            for (prediction in ls.predictions) {
                bus.post(prediction)
            }
        } else {
            bus.post(ls)
        }
    }

    public fun track(combo: TrackingCombo) {
        synchronized(tracking) {
            // The first tracked combo starts polling.
            initTimer()

            val ls = tracking[combo.agency]
            if (ls == null) {
                tracking.put(combo.agency, arrayListOf(combo))
            } else {
                // Duplicates are skipped, as judged by TrackingCombo equality.
                if (!ls.contains(combo)) {
                    ls.add(combo)
                }
            }
        }
    }

    public fun untrack(combo: TrackingCombo) {
        synchronized(tracking) {
            // This can leave an agency mapped to an empty list, which predict simply skips.
            tracking[combo.agency]?.remove(combo)
        }
    }
}
