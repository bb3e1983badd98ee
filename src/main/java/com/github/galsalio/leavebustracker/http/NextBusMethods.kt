/*
 * Declares Retrofit GET calls on a NextBus-style public XML feed, one per feed command, each
 * returning the response as a DOM Document. The command is fixed in each path, and Retrofit
 * appends the annotated parameters as query values.
 */
package com.github.galsalio.leavebustracker.http

import org.w3c.dom.Document

import retrofit.http.GET
import retrofit.http.Query

interface NextBusMethods {

    @GET("/publicXMLFeed?command=agencyList")
    fun getAgencyList(): Document

    @GET("/publicXMLFeed?command=routeList")
    fun getRouteList(@Query("a") agencyTag: String): Document

    /**
     * Passing null for terse leaves that parameter out of the request.
     */
    @GET("/publicXMLFeed?command=routeConfig")
    fun getRouteConfig(@Query("a") agencyTag: String, @Query("r") route: String, @Query("terse") terse: Boolean?): Document

    @GET("/publicXMLFeed?command=schedule")
    fun getSchedule(@Query("a") agencyTag: String, @Query("r") routeTag: String): Document

    @GET("/publicXMLFeed?command=predictions")
    fun getPredictions(@Query("a") agencyTag: String, @Query("r") routeTag: String, @Query("s") stopTag: String): Document

    /**
     * Each entry of stops is sent as its own stops query value.
     */
    @GET("/publicXMLFeed?command=predictionsForMultiStops")
    fun getMultiPredictions(@Query("a") agencyTag: String, @Query("stops") stops: Array<String>): Document
}
