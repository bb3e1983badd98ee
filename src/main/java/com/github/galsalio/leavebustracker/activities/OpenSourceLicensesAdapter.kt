/*
 * Feeds a fixed list of library names and license links to an Android list view, one row per
 * entry. Count, items and ids all come from the same constant array, so the adapter has no mutable
 * state. Each row is a reused or newly inflated view_license layout, with its two text fields
 * filled from the entry at that position.
 */
package com.github.galsalio.leavebustracker.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import galsalio.leave.app.R

class OpenSourceLicensesAdapter : BaseAdapter() {
    /**
     * The order here is the display order, and positions run from 0 up to size - 1.
     */
    val licenses = arrayOf(
            OpenSourceLibrary("Kotlin",
                    "https://github.com/JetBrains/kotlin/blob/master/license/LICENSE.txt"),
            OpenSourceLibrary("Retrofit",
                    "https://github.com/square/retrofit/blob/master/LICENSE.txt"),
            OpenSourceLibrary("Recyclerview Sticky Headers",
                    "https://github.com/eowise/recyclerview-stickyheaders/blob/develop/LICENSE"),
            OpenSourceLibrary("Otto",
                    "https://github.com/square/otto/blob/master/LICENSE.txt"),
            OpenSourceLibrary("Jackson",
                    "http://www.apache.org/licenses/LICENSE-2.0"),
            OpenSourceLibrary("jackson-module-kotlin",
                    "http://www.apache.org/licenses/LICENSE-2.0"),
            OpenSourceLibrary("DiskLruCache",
                    "https://github.com/JakeWharton/DiskLruCache/blob/master/LICENSE.txt"),
            OpenSourceLibrary("OkHttp",
                    "https://github.com/square/okhttp/blob/master/LICENSE.txt"),
            OpenSourceLibrary("DragSortAdapter",
                    "https://github.com/vinc3m1/DragSortAdapter/blob/master/LICENSE.txt"),
            OpenSourceLibrary("Fabric", "https://fabric.io/terms"),
            OpenSourceLibrary("Crashlytics", "http://try.crashlytics.com/terms/"),
            OpenSourceLibrary("Kameleon Icons", "http://www.kameleon.pics/free-icons-pack.html")
    )

    override fun getCount(): Int = licenses.size

    /**
     * Throws ArrayIndexOutOfBoundsException outside that range; the list view only asks for
     * positions below getCount.
     */
    override fun getItem(position: Int): OpenSourceLibrary = licenses[position]

    /**
     * The id is the position itself, so the fourth entry has id 3. Ids stay stable because the
     * array never changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        val item = getItem(position)
        // Reuses a recycled row when one is given. Otherwise it inflates with attachToRoot false,
        // so the list view attaches the row itself.
        val view: View = convertView ?: LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.view_license, viewGroup, false)

        // The casts throw at runtime if the layout lacks TextViews with these ids.
        val primary = view.findViewById(R.id.primary) as TextView
        val secondary = view.findViewById(R.id.secondary) as TextView

        // Both fields are set on every call, so a recycled row never keeps the previous entry's
        // text.
        primary.text = item.name
        secondary.text = item.licenseLink

        return view
    }
}
