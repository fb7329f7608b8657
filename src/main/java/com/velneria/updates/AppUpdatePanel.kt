/*
 * Renders a Compose panel driven by an AppUpdater: it reads busy, ready and message, and its
 * buttons call check and install. While busy, both buttons are disabled and a progress bar shows.
 */
package com.velneria.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdatePanel(updater: AppUpdater) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("App updates", style = MaterialTheme.typography.titleMedium)
        Text(
            "Download the matching edition from Example Studio. Android asks before installing; no uninstall is needed.",
            style = MaterialTheme.typography.bodySmall
        )
        // With no progress value given, the bar is indeterminate.
        if (updater.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton({ updater.check() }, Modifier.fillMaxWidth(), enabled = !updater.busy) {
            Text("Check for App Update")
        }
        // Install appears only once ready is true, and it cannot be tapped while another operation
        // runs.
        if (updater.ready) Button({ updater.install() }, Modifier.fillMaxWidth(), enabled = !updater.busy) {
            Text("Install Verified Update")
        }
        // A blank message hides the status line entirely.
        if (updater.message.isNotBlank()) Text(updater.message, style = MaterialTheme.typography.bodySmall)
    }
}
