/*
 * Loads NextBus transit data (agencies, routes, route configs, predictions and schedules) on a
 * background thread and delivers each result or error to caller-supplied callbacks on the Android
 * main thread. Every public method submits one task to the single-thread executor. The cached
 * calls first look up a string key in the disk cache and only on a miss call the Retrofit XML
 * service, parse the response with the matching __get helper and store the result. Prediction
 * calls always go to the network. Every callback is routed through onMain.
 */
package com.github.galsalio.leavebustracker.nextbus

import android.content.Context
import android.os.Handler
import com.github.galsalio.leavebustracker.http.NextBusMethods
import com.github.galsalio.leavebustracker.http.XMLDocumentConverter
import com.github.galsalio.leavebustracker.util.LeaveDiskCache
import retrofit.RestAdapter
import retrofit.android.AndroidLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Wrapper for the NextBus API.
 */
class NextBus(val context: Context) {

    /** Cache duration is a month. */
    val cacheDuration: Long = 30 * (1000 * 60 * 60 * 24).toLong()

    /**
     * Full logging writes every request and response body to the Android log under the
     * "#NextBusRest" tag. The system property nextbus.endpoint points it at another server.
     */
    val adapter =
            RestAdapter.Builder().setEndpoint(System.getProperty("nextbus.endpoint", "http://webservices.nextbus.com/service/"))
                    .setConverter(XMLDocumentConverter())
                    .setLog(AndroidLog("#NextBusRest"))
                    .setLogLevel(RestAdapter.LogLevel.FULL).build()
    /**
     * Retrofit builds the implementation of NextBusMethods, so each call on it is a blocking HTTP
     * request and must stay off the main thread, which is why every use sits inside an executor
     * task.
     */
    val http = adapter.create(NextBusMethods::class.java)
    /**
     * With one thread, tasks run strictly one after another in submission order, so a slow request
     * delays every request queued behind it.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(1)
    val cache: LeaveDiskCache = LeaveDiskCache(context)

    /**
     * The failure callback defaults to a no-op, so callers that omit it silently ignore errors.
     */
    fun getAgencyList(success: (List<Agency>) -> Unit,
                      failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            return@submit try {
                val key = "get_agency_list"
                // The cache holds an array, and asList turns it back into a List; a null result,
                // for any reason, falls through to a network fetch.
                var agencyList = cache.getObject<Array<Agency>>(key)?.asList()
                if (agencyList == null) {
                    agencyList = __getAgencyList(http.getAgencyList())
                    // Entries are kept for cacheDuration: 86,400,000 ms per day is converted to
                    // Long before multiplying by 30, giving 2,592,000,000 ms; done in Int, that
                    // product would overflow.
                    cache.setObject(key, cacheDuration, agencyList)
                }
                // The !! cannot fail here, because the branch above assigns a non-null parsed list
                // whenever the cache missed.
                onMain { success.invoke(agencyList!!) }
            } catch (e: NextBusException) {
                // NextBusException already carries a NextBusError built from the service's reply,
                // so it is passed on unchanged.
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                // Any other exception, such as an I/O failure, is reported as NETWORK_ERROR with
                // its message, or "Unknown" when the message is null.
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    fun getRouteList(agencyTag: String,
                     success: (List<Route>) -> Unit,
                     failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            return@submit try {
                // The agency tag is part of the key, so each agency's route list is cached
                // separately, for example "get_route_list-sf-muni".
                val key = "get_route_list-$agencyTag"
                var routeList = cache.getObject<Array<Route>>(key)?.asList()
                if (routeList == null) {
                    routeList = __getRouteList(http.getRouteList(agencyTag))
                    cache.setObject(key, cacheDuration, routeList)
                }
                onMain { success.invoke(routeList!!) }
            } catch (e: NextBusException) {
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    fun getRouteConfig(agencyTag: String,
                       routeTag: String,
                       terse: Boolean,
                       success: (RouteConfig) -> Unit,
                       failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            return@submit try {
                // The terse flag is part of the key, so terse and full configs for the same route
                // are stored apart: "get_route_config-true-sf-muni-N" versus
                // "get_route_config-false-sf-muni-N".
                val key = "get_route_config-$terse-$agencyTag-$routeTag"
                var routeConfig = cache.getObject<RouteConfig>(key)
                if (routeConfig == null) {
                    routeConfig = __getRouteConfig(http.getRouteConfig(agencyTag, routeTag, terse),
                            terse)
                    cache.setObject(key, cacheDuration, routeConfig)
                }
                onMain { success.invoke(routeConfig!!) }
            } catch (e: NextBusException) {
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    fun getPredictions(agencyTag: String,
                       routeTag: String,
                       directionTag: String,
                       stopTag: String,
                       success: (PredictionList) -> Unit,
                       failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            return@submit try {
                // Predictions change constantly, so this call skips the cache and fetches fresh
                // results on every request.
                val results = __getPredictions(agencyTag, http.getPredictions(agencyTag, routeTag,
                        stopTag))
                onMain { success.invoke(results!!) }
            } catch (e: NextBusException) {
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    fun getMultiPredictions(agencyTag: String,
                            routesAndStops: List<RouteAndStop>,
                            success: (PredictionList) -> Unit,
                            failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            try {
                // Each pair becomes one "route|stop" string in request order; route tag "N" and
                // stop tag "5205" give "N|5205".
                val stops = Array(routesAndStops.size, {
                    routesAndStops[it].route.tag + "|" + routesAndStops[it].stop.tag
                })
                val results = __getPredictions(agencyTag, http.getMultiPredictions(agencyTag, stops))
                onMain { success.invoke(results) }
            } catch (e: NextBusException) {
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    fun getSchedule(agencyTag: String,
                    routeTag: String,
                    success: (Schedules) -> Unit,
                    failure: (NextBusError) -> Unit = {}) {
        executor.submit {
            return@submit try {
                // One key per agency and route, so all of a route's schedules are fetched and
                // cached together.
                val key = "get_schedule-$agencyTag-$routeTag"
                var schedule = cache.getObject<Schedules>(key)
                if (schedule == null) {
                    schedule = __getSchedules(http.getSchedule(agencyTag, routeTag))
                    cache.setObject(key, cacheDuration, schedule)
                }
                onMain { success.invoke(schedule!!) }
            } catch (e: NextBusException) {
                onMain { failure.invoke(e.nextbusError) }
            } catch (e: Exception) {
                onMain { failure.invoke(NextBusError(e.message ?: "Unknown", false, NETWORK_ERROR)) }
            }
        }
    }

    /**
     * Creates a Handler on the context's main looper and posts fn to it, so callbacks run on the
     * UI thread after the worker task finishes; if no main looper is returned, fn is dropped and
     * neither callback runs.
     */
    fun onMain(fn: () -> Unit) {
        val mainLooper = context.getMainLooper()
        if (mainLooper != null) {
            val mainHandler = Handler(mainLooper)
            mainHandler.post(fn)
        }
    }

}
