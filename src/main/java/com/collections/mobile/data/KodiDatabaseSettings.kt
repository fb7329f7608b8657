/*
 * Holds the host name and login credentials used to reach a database server, each with a default
 * value.
 */
package com.collections.mobile.data

data class KodiDatabaseSettings(
    val hostname: String = "192.168.0.50",
    val username: String = "root",
    val password: String = "YOUR_DATABASE_PASSWORD"
)
