// Stand-in for Google Play services' GoogleApiAvailability and ConnectionResult (play-services-base):
// there are no Play services here, so the in-process Nearby stand-in is always available.
package com.google.android.gms.common

import android.content.Context

/**
 * Always returns SUCCESS and ignores the context; Play services checks the device.
 */
class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic fun getInstance(): GoogleApiAvailability = instance
    }
}

object ConnectionResult {
    const val SUCCESS = 0
}
