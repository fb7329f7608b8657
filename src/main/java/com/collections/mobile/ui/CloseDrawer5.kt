/*
 * Closes the given drawer; being suspend, it must run inside a coroutine.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer5(
    drawerState: DrawerState
) {
    drawerState.close()
}
