/*
 * Snapshot of a backup's percent, status message and running flag.
 */
package com.collections.mobile.ui

data class BackupProgress(val percent: Int, val message: String, val isRunning: Boolean)
