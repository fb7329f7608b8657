/*
 * Holds comic lookup settings; connected only when the cookie string has a sessionid= entry.
 */
package com.collections.mobile.data

data class GcdSettings(
    val sessionCookie: String = "",
    val provider: ComicLookupProvider = ComicLookupProvider.GCD,
) {
    val isConnected: Boolean
        get() = sessionCookie.split(';').any { it.trim().startsWith("sessionid=") }
}
