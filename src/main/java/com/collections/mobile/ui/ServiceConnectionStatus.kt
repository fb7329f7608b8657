/*
 * Lists the three connection states a service can report to the UI.
 */
package com.collections.mobile.ui

enum class ServiceConnectionStatus {
    CONNECTING,
    CONNECTED,
    OFFLINE,
}
