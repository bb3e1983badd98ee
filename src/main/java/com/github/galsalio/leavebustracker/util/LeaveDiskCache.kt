/*
 * Stores byte, string and JSON-serialized values in a disk LRU cache under the app cache
 * directory, each with its own lifetime. Writers go through the byte-array set, which lowercases
 * the key and records the write time and duration beside the data. Readers go through getBytes,
 * which lowercases the key the same way and returns null when the entry is missing or its lifetime
 * has passed. The string and object helpers build on these two methods, using Jackson to turn
 * objects into JSON text and back.
 */
package com.github.galsalio.leavebustracker.util

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.util.Date

class LeaveDiskCache(val context : Context) {

    val cacheVersion : Int = 0
    val maxCacheSize : Long = 10 * 1024 * 1024 /* 10 MB */

    /**
     * Each entry holds three values, matching the indices used by set and isExpired.
     */
    val cache = DiskLruCache.open(getCacheFile(), cacheVersion, 3, maxCacheSize)

    val mapper: ObjectMapper = jacksonObjectMapper()

    fun getCacheFile() : File {
        return File(context.cacheDir, "el_cache")
    }

    private fun getCurrentTime() : Long {
        return Date().time
    }

    fun set(k: String, duration: Long, data: ByteArray) {
        val key = k.toLowerCase()
        val editor = cache.edit(key)
        // Index order must match isExpired: 0 is the write time, 1 the duration, 2 the data. An
        // edit that fails before its commit is aborted, so the entry is not left locked.
        try {
            editor.set(0, getCurrentTime().toString())
            editor.set(1, duration.toString())
            editor.newOutputStream(2).use { it.write(data) }
            editor.commit()
        } finally {
            editor.abortUnlessCommitted()
        }
    }

    fun set(k: String, duration: Long, data: String) {
        set(k, duration, data.toByteArray())
    }

    fun setObject(key: String, duration: Long, data: Any?) {
        val str = mapper.writeValueAsString(data)
        set(key, duration, str)
    }

    inline fun <reified T> getObject(key: String) : T? {
        val str = getString(key)
        if(str != null) {
            return mapper.readValue(str, T::class.java)
        }

        return null
    }

    fun getBytes(k: String) : ByteArray? {
        val key = k.toLowerCase()
        val snapshot = cache.get(key) ?: return null

        // Closing the snapshot closes the streams that cache.get opened, expired or not.
        snapshot.use {
            // Expired entries are not removed here; they stay until overwritten or evicted by
            // size.
            if(isExpired(snapshot)) return null

            return snapshot.getInputStream(2).readBytes()
        }
    }

    fun getString(key: String) : String? {
        val barr = getBytes(key)
        if(barr != null) {
            return String(barr)
        }

        return null
    }

    private fun isExpired(snapshot: DiskLruCache.Snapshot) : Boolean {
        val stored = snapshot.getString(0).toLong()
        val duration = snapshot.getString(1).toLong()

        // For example, stored 1000 and duration 500 expire after 1500 ms; at exactly 1500 the
        // entry is still valid.
        return (getCurrentTime() > (stored + duration))
    }
}
