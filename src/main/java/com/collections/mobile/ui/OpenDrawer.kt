/*
 * Opens the given drawer, suspending the calling coroutine until the open call returns.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(
    drawerState: DrawerState
) {
    drawerState.open()
}
