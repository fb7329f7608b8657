/*
 * Cache sync progress as a completed count against a total count.
 */
package com.collections.mobile.ui

data class CacheSyncProgress(val completed: Int, val total: Int)
