/*
 * Closes the given drawer state; callers need a coroutine since close suspends.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer3(
    drawerState: DrawerState
) {
    drawerState.close()
}
