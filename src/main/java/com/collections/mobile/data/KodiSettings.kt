/*
 * Groups database settings with a list of players; by default it holds one player and a default
 * database configuration.
 */
package com.collections.mobile.data

data class KodiSettings(
    val database: KodiDatabaseSettings = KodiDatabaseSettings(),
    val players: List<KodiRemotePlayer> = listOf(
        KodiRemotePlayer("living-room", "Living room", "192.168.0.28")
    )
)
