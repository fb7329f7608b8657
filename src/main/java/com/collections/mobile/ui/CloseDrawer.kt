/*
 * Used by the shell's Back handler and drawer items to close the drawer.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes its close animation, so call it from a coroutine.
 */
internal suspend fun closeDrawer(
    drawerState: DrawerState
) {
    drawerState.close()
}
