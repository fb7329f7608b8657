/*
 * Closes the given drawer, suspending until its close animation settles.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer2(
    drawerState: DrawerState
) {
    drawerState.close()
}
