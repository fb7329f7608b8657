/*
 * Chooses request timeouts based on whether the last reported request failed, and callers report
 * outcomes through onFailure and onSuccess.
 */
package com.collections.mobile.data

class ServiceConnectionBackoff {
    /**
     * Volatile so that an outcome reported on one thread is seen by timeouts on another.
     */
    @Volatile
    private var previousRequestFailed = false

    // GET requests use shorter timeouts while the previous request has failed.
    fun timeouts(method: String): ServiceRequestTimeouts {
        return if (method.equals("GET", ignoreCase = true) && previousRequestFailed) {
            ServiceRequestTimeouts(connectMillis = 1_000, readMillis = 3_000)
        } else {
            ServiceRequestTimeouts(connectMillis = 8_000, readMillis = 30_000)
        }
    }

    fun onFailure() {
        previousRequestFailed = true
    }

    fun onSuccess() {
        previousRequestFailed = false
    }
}
