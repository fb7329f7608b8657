package com.collections.mobile.ui

/**
 * Any state may follow any other, since nothing here enforces transitions.
 */
internal enum class ServiceConnectionStatus {
    CONNECTING,
    CONNECTED,
    OFFLINE,
}
