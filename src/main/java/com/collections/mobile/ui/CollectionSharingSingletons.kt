/*
 * Keeps each share-screen slot lambda in one object, so every caller reuses a single instance
 * instead of building a new lambda on each recomposition. Entries with a RowScope receiver fit
 * Material3 button content, while the plain ones fit slots such as dialog titles or bodies. All
 * labels are fixed English strings rather than resources.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stable slot content for Collection share screens. */
internal object CollectionSharingSingletons {
    val shareEntireCollectionButton: @Composable RowScope.() -> Unit = { Text("Share entire collection") }

    val receiveOutlinedButton: @Composable RowScope.() -> Unit = { Text("Receive") }

    val wifiBluetoothSettingsButton: @Composable RowScope.() -> Unit = { Text("Wi-Fi / Bluetooth settings") }

    val codesMatchButton: @Composable RowScope.() -> Unit = { Text("Codes match") }

    val viewCollectionsButton: @Composable RowScope.() -> Unit = { Text("View collections") }

    val doneButton: @Composable RowScope.() -> Unit = { Text("Done") }

    /**
     * Shows the same label as cancelTransferButton but is a separate instance.
     */
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Draws nothing, for slots that require a composable but need no content.
     */
    val emptyContent: @Composable () -> Unit = {}

    val cancelTransferButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val preparingCollectionContent: @Composable () -> Unit = {
        Text(
            text = "Preparing collection",
        )
    }

    val okButton: @Composable RowScope.() -> Unit = { Text("OK") }

    val collectionTransferTitle: @Composable () -> Unit = { Text("Collection transfer") }
}
