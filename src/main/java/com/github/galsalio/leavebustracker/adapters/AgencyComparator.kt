package com.github.galsalio.leavebustracker.adapters

import com.github.galsalio.leavebustracker.nextbus.Agency

class AgencyComparator : Comparator<Agency> {
    override fun compare(a: Agency?, b: Agency?): Int {
        // Nulls sort before any agency; identical references, including two nulls, compare equal.
        return if (a === b) {
            0
        } else if (a == null && b != null) {
            -1
        } else if (b == null && a != null) {
            1
        } else {
            // a and b are NOT null
            // order by region title first, then by title
            var rtn = a!!.regionTitle.compareTo(b!!.regionTitle, ignoreCase = true)

            // Region titles that differ only in case tie here, so the agency title breaks the tie.
            if (rtn == 0) {
                rtn = a.title.compareTo(b.title, ignoreCase = true)
            }

            rtn
        }
    }
}
