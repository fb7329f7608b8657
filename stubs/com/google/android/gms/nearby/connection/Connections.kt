// Stand-in for Google Play services Nearby Connections' options, strategy, callbacks and endpoint
// information (com.google.android.gms.nearby.connection), as the in-process medium in ConnectionsClient.kt uses them.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

/**
 * Only the P2P_POINT_TO_POINT strategy exists, unlike Nearby's P2P_CLUSTER and P2P_STAR, and
 * ConnectionsClient ignores the options it is given.
 */
class Strategy private constructor(val name: String) {
    companion object {
        @JvmField val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_POINT_TO_POINT
        fun setStrategy(value: Strategy) = apply { strategy = value }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_POINT_TO_POINT
        fun setStrategy(value: Strategy) = apply { strategy = value }
        fun build() = DiscoveryOptions(strategy)
    }
}

class DiscoveredEndpointInfo internal constructor(val serviceId: String, val endpointName: String)

class ConnectionInfo internal constructor(val endpointName: String, val authenticationDigits: String)

class ConnectionResolution internal constructor(val status: Status)

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}
