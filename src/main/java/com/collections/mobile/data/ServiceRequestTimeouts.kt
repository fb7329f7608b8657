/*
 * Holds connect and read timeout limits in milliseconds.
 */
package com.collections.mobile.data

data class ServiceRequestTimeouts(
    val connectMillis: Int,
    val readMillis: Int,
)
