// Stand-in for Google Play services' com.google.android.gms.nearby.Nearby: each client is one phone on the
// in-process Nearby medium (see connection/ConnectionsClient.kt).
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/**
 * Each call makes a separate phone on the medium, while real clients in one app share one device.
 */
object Nearby {
    @JvmStatic fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
