/*
 * Orders nearby phones by comparing their names with compareValues, ascending.
 */
package com.collections.mobile.data

private class NearbyPhoneNameComparator : Comparator<NearbyPhone> {
    override fun compare(first: NearbyPhone, second: NearbyPhone): Int {
        return compareValues(first.name, second.name)
    }
}
