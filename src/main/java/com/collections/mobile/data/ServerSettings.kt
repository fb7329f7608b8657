/*
 * Holds the service host and port, which default to a private-network address.
 */
package com.collections.mobile.data

data class ServerSettings(
    val hostname: String = "192.168.0.19",
    val port: Int = 5080,
)
