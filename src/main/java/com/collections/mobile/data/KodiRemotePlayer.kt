/*
 * Describes one remote player by id, display name, host, port and login credentials.
 */
package com.collections.mobile.data

data class KodiRemotePlayer(
    val id: String,
    val name: String,
    val hostname: String,
    val port: Int = 8080,
    val username: String = "kodi",
    val password: String = "kodi"
)
