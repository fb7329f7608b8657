package com.collections.mobile.data

/**
 * What snapshot reports while a received collection is checked: on time, taking long, or stalled.
 */
enum class CollectionVerificationWatchdogState { Healthy, SlowForLargeLibrary, Stalled }
