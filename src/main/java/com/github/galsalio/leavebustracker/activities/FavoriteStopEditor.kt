/*
 * Keeps an in-memory list of TrackingCombo favorites, loads it lazily from a JSON string in
 * SharedPreferences, edits it through chainable calls and writes it back on commit. Each editor
 * compares its own lastAccess with the shared FAVORITES_ACCESSED_AT timestamp to tell whether
 * another commit happened after it last loaded or saved. reset drops the cached list, so the next
 * access reloads it from preferences.
 */
package com.github.galsalio.leavebustracker.activities

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.galsalio.leavebustracker.util.TrackingCombo
import java.util.Collections

class FavoriteStopEditor(val mapper: ObjectMapper, val prefs: SharedPreferences) {
  private var lastAccess = 0L

  init {
    // -1L means no editor has set the shared time yet, so setting it here leaves this first editor
    // clean.
    if (FAVORITES_ACCESSED_AT == -1L) {
      markAccessed()
    }
  }

  // True when favorites were saved after this editor's last access
  val dirty: Boolean
    get() = lastAccess < FAVORITES_ACCESSED_AT

  private var __backingList: ArrayList<TrackingCombo>? = null
  private val list: ArrayList<TrackingCombo>
    get() {
      return if (__backingList == null) __initList() else __backingList!!
    }

  private fun __initList(): ArrayList<TrackingCombo> {
    // A fresh load holds every commit made so far, so the editor is clean again.
    lastAccess = FAVORITES_ACCESSED_AT
    val listStr = prefs.getString(FAVORITES, null)
    if (listStr == null) {
      __backingList = ArrayList<TrackingCombo>()
    } else {
      val arr = mapper.readValue(listStr, Array<TrackingCombo>::class.java)
      val list = ArrayList<TrackingCombo>()
      list.addAll(arr)
      __backingList = list
    }
    return __backingList!!
  }

  fun reset() {
    __backingList = null
  }

  fun remove(combo: TrackingCombo): FavoriteStopEditor {
    list.remove(combo)
    return this
  }

  fun add(combo: TrackingCombo): FavoriteStopEditor {
    list.add(combo)
    return this
  }

  fun move(fromPosition: Int, toPosition: Int): FavoriteStopEditor {
    // toPosition counts in the list after removal, so move(0, 2) on [A,B,C] gives [B,C,A].
    list.add(toPosition, list.removeAt(fromPosition))
    return this
  }

  fun contains(combo: TrackingCombo): Boolean {
    return list.contains(combo)
  }

  val all: List<TrackingCombo>
    get() = Collections.unmodifiableList(list)

  fun commit(): FavoriteStopEditor {
    val listStr = mapper.writeValueAsString(list)
    val editor = prefs.edit()
    editor.putString(FAVORITES, listStr)
    editor.commit()
    // Setting the shared time after the write makes other editors report dirty while this one
    // stays clean.
    markAccessed()
    return this
  }

  private fun markAccessed() {
    val ctime = System.currentTimeMillis()
    lastAccess = ctime
    FAVORITES_ACCESSED_AT = ctime
  }

}
