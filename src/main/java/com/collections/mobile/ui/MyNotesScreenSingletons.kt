/*
 * Holds the My notes slot lambdas as shared single instances, so each recomposition passes the
 * same reference; the button labels take a RowScope receiver to fit Material3 button content.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stable slot content for My notes. */
internal object MyNotesScreenSingletons {
    val retryButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry",
        )
    }

    val myNotesTitle: @Composable () -> Unit = {
        Text(
            text = "My notes",
        )
    }

    val doneButton: @Composable RowScope.() -> Unit = { Text(text = "Done") }
}
