/*
 * Holds fixed composable lambdas for button labels and a link error message, each created once as
 * a property of a singleton object, so every read returns the same lambda instance.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.collections.mobile.R
import com.collections.mobile.ui.theme.CollectionPurple as collectionPurple

@Suppress("TooManyFunctions")
object ComposableSingletonsAboutSection {
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons.
     */
    internal val trialDownloadButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("Open trial download", color = collectionPurple)
        }

    internal val websiteButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.app_website_label), color = collectionPurple)
        }

    /**
     * Keeps the default text color, unlike the two purple labels above.
     */
    internal val okButtonContent: @Composable RowScope.() -> Unit =
        {
            Text("OK")
        }

    internal val linkErrorText: @Composable () -> Unit =
        {
            Text("Could not share or open the link")
        }
}
