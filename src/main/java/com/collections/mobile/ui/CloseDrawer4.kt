/*
 * Animates the given drawer shut, returning once the suspending close call resumes.
 */
package com.collections.mobile.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer4(
    drawerState: DrawerState
) {
    drawerState.close()
}
