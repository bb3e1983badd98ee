/*
 * Four pager pages in fixed order: agencies, route, direction, stop.
 */
package com.github.galsalio.leavebustracker.activities

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class StopSelectionPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
        return 4
    }

    /**
     * Builds a new page per position; any position outside 0–3 returns null.
     */
    override fun getItem(position: Int): Fragment? {
        var page: StopSelectionPage? = null

        when (position) {
            0 -> page = AgenciesListFragment()
            1 -> page = RouteSelectionFragment()
            2 -> page = DirectionSelectionFragment()
            3 -> page = StopSelectionFragment()
        }

        return page
    }
}
