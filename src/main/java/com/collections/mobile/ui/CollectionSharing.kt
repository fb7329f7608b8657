/*
 * Compose UI for sending and receiving collections between nearby phones. A remembered action
 * checks the nearby-device permissions and then starts a receive, a whole-library send or a
 * single-collection send on the view model. A card offers Send and Receive buttons, and a dialog
 * set mirrors the transfer, preparation and message fields of CollectionUiState. Each button or
 * dismissal calls back into CollectionViewModel, and the next state then redraws the dialogs.
 */
package com.collections.mobile.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.collections.mobile.data.NearbyTransferPhase
import com.collections.mobile.data.nearbyTransferPermissions

/**
 * Returns a lambda taking a selection and optional item ids. With every permission already granted
 * it starts the transfer at once. Otherwise it parks the arguments in saveable state, asks for
 * permissions, and lets the launcher callback pick them up again.
 */
@Composable
fun rememberNearbyTransferAction(
    viewModel: CollectionViewModel,
): (String?, List<String>?) -> Unit {
    val context = LocalContext.current
    // Stored with rememberSaveable so the pending request survives activity recreation while the
    // system permission dialog is open. Null means no request is outstanding.
    var pendingSelection by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as ArrayList rather than List because rememberSaveable needs a type a Bundle can hold.
    // A null value means no item filter.
    var pendingIds by rememberSaveable { mutableStateOf<ArrayList<String>?>(null) }
    // Computed once per composition from the running SDK level, because the needed set depends on
    // the Android version.
    val permissions = remember {
        nearbyTransferPermissions(Build.VERSION.SDK_INT)
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Read both pending values, then clear them before acting, so a later callback cannot
        // start the same transfer a second time.
        val selection = pendingSelection
        val ids = pendingIds
        pendingSelection = null
        pendingIds = null
        // Grant state is checked again instead of reading the result map. A null selection means
        // the callback arrived without a pending request, and it is reported as a failure.
        if (
            selection == null ||
            permissions.any {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
        ) {
            viewModel.reportShareFailure(
                "Allow nearby device permissions to send or receive directly. On older Android versions, Location permission is also needed to find the other phone."
            )
        } else {
            startNearbyTransfer(viewModel, selection, ids)
        }
    }
    return { selection, ids ->
        val toTransfer = selection.orEmpty()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            startNearbyTransfer(viewModel, toTransfer, ids)
        } else {
            pendingSelection = toTransfer
            // Copied into an ArrayList so it can be saved; null stays null.
            pendingIds = ids?.let(::ArrayList)
            // Requests the full permission list, not only the missing ones.
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }
}

// An empty selection receives, "*" shares the whole library, anything else is a collection.
private fun startNearbyTransfer(
    viewModel: CollectionViewModel,
    selection: String,
    ids: List<String>?,
) = when {
    selection.isEmpty() -> viewModel.startReceivingCollection()
    selection == "*" -> viewModel.shareEntireLibrary()
    else -> viewModel.shareCollection(selection, ids?.toSet())
}

@Composable
fun CollectionSharingTools(
    state: CollectionUiState,
    onShare: () -> Unit,
    onReceive: () -> Unit,
) {
    // True while any profile, share, backup or nearby job runs. Both buttons are then disabled, so
    // a second job cannot be started over a running one.
    val busy = state.profileBusy || state.shareProgress?.isRunning == true ||
        state.backupProgress?.isRunning == true || state.nearbyTransfer.isActive
    // Positional arguments are modifier, shape and background colour.
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(16.dp),
        MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Share collections",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                "On one phone tap Receive. On the other tap Send and choose that phone. Keep Wi-Fi and Bluetooth on."
            )
            Text(
                "Share all your collections, including every item, picture, note and episode. Use Share current selection below an item list to send only the items shown there."
            )
            Button(onShare, Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Send", style = MaterialTheme.typography.labelLarge)
            }
            OutlinedButton(onReceive, Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Receive", style = MaterialTheme.typography.labelLarge)
            }
            Text(
                "Received copies appear in Other collections. Your own library stays separate."
            )
        }
    }
}

@Composable
fun CollectionSharingDialogs(state: CollectionUiState, viewModel: CollectionViewModel) {
    val context = LocalContext.current
    // The transfer dialog shows in every phase except IDLE. Tapping outside it closes the
    // transfer, just like Cancel or Done.
    state.nearbyTransfer.takeIf { it.phase != NearbyTransferPhase.IDLE }?.let { transfer ->
        AlertDialog(
            onDismissRequest = viewModel::closeNearbyTransfer,
            confirmButton = {
                when {
                    // CONFIRMING is tested before isActive, so the match button appears even if
                    // that phase also counts as active. Active phases get no confirm button, a
                    // receiver that succeeded can jump to other collections, and every other case
                    // gets Done.
                    transfer.phase == NearbyTransferPhase.CONFIRMING ->
                        Button(onClick = viewModel::confirmNearbyConnection) { Text("They match") }
                    transfer.isActive -> Unit
                    transfer.phase == NearbyTransferPhase.SUCCESS && !transfer.isSender ->
                        Button(onClick = {
                            viewModel.closeNearbyTransfer()
                            viewModel.showOtherCollections()
                        }) { Text("Show collection") }
                    else ->
                        Button(onClick = viewModel::closeNearbyTransfer) { Text("Done") }
                }
            },
            dismissButton = {
                if (transfer.isActive) {
                    // Cancel is shown only while the transfer is active. It uses the same close
                    // call as Done.
                    TextButton(onClick = viewModel::closeNearbyTransfer) { Text("Cancel") }
                }
            },
            title = {
                Text(
                    when (transfer.phase) {
                        NearbyTransferPhase.CONFIRMING -> "Same code on both phones?"
                        NearbyTransferPhase.SUCCESS ->
                            if (transfer.isSender) "Transfer confirmed"
                            else "Received successfully"
                        NearbyTransferPhase.ERROR -> "Transfer stopped"
                        else -> if (transfer.isSender) "Send collection" else "Receive collection"
                    }
                )
            },
            text = {
                Column(
                    Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The local phone name is shown only while WAITING, so the user can pick this
                    // phone from the other device.
                    if (transfer.phase == NearbyTransferPhase.WAITING) {
                        Text(
                            "This phone: ${transfer.phoneName}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // The peer name and the code each appear only when they are non-blank.
                    if (transfer.peerName.isNotBlank()) Text(transfer.peerName)
                    // The code is shown large so both users can compare it before confirming.
                    if (transfer.code.isNotBlank()) {
                        Text(
                            transfer.code,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.headlineLarge,
                        )
                    }
                    // The status message is always shown, even when it is empty.
                    Text(transfer.message)
                    if (transfer.phase in setOf(
                            NearbyTransferPhase.TRANSFERRING,
                            NearbyTransferPhase.VERIFYING,
                        )
                    ) {
                        // The sender gets an indeterminate bar during VERIFYING instead of a
                        // percentage. The receiver and the TRANSFERRING phase show the percent.
                        if (transfer.phase == NearbyTransferPhase.VERIFYING && transfer.isSender) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                            Text("Data sent · Checking and saving on the receiving device")
                        } else {
                            // The percent is scaled from 0–100 to 0–1, so 45 fills 0.45 of the
                            // bar.
                            LinearProgressIndicator(
                                progress = { transfer.percent / 100f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            val prefix =
                                if (transfer.phase == NearbyTransferPhase.VERIFYING)
                                    "Checking and saving: "
                                else ""
                            // This reads, for example, "Checking and saving: 80%" while verifying,
                            // or just "80%" while transferring.
                            Text("$prefix${transfer.percent}%")
                        }
                    } else if (
                        transfer.phase in setOf(
                            NearbyTransferPhase.SEARCHING,
                            NearbyTransferPhase.WAITING,
                            NearbyTransferPhase.CONNECTING,
                        )
                    ) {
                        // Searching, waiting and connecting have no measurable progress, so this
                        // bar is indeterminate.
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Each discovered phone becomes a full-width button, and tapping one connects
                    // to it.
                    transfer.phones.forEach { phone ->
                        Button(
                            onClick = { viewModel.connectNearbyPhone(phone) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(phone.name) }
                    }
                    // Shown only once a receipt exists. It summarises what arrived.
                    transfer.receipt?.let { receipt ->
                        val sender = receipt.senderProfile
                        // The sender row appears only when the profile has a name or a picture. A
                        // blank profile name falls back to the peer name.
                        if (sender.name.isNotBlank() || sender.pictureBase64 != null) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                SharingProfileAvatar(sender)
                                Text(
                                    "Shared by ${sender.name.ifBlank { transfer.peerName }}",
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        Text(receipt.name, style = MaterialTheme.typography.titleMedium)
                        // The collection count is shown only for more than one collection.
                        if (receipt.collectionCount > 1) {
                            Text("${receipt.collectionCount} collections")
                        }
                        Text(
                            "${receipt.itemCount} items · ${receipt.episodeCount} episodes · " +
                                "${receipt.imageCount} pictures"
                        )
                    }
                    // In an error, a button opens the system wireless settings, so Wi-Fi or
                    // Bluetooth can be turned on.
                    if (transfer.phase == NearbyTransferPhase.ERROR) {
                        TextButton(onClick = {
                            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                        }) { Text("Open settings") }
                    }
                }
            },
        )
    }
    // Shown while a share job is preparing data. Tapping outside and Cancel both call
    // closeNearbyTransfer, and there is no confirm button. It renders as its own dialog, so it can
    // sit on top of the transfer dialog.
    state.shareProgress?.takeIf { it.isRunning }?.let { job ->
        AlertDialog(
            onDismissRequest = viewModel::closeNearbyTransfer,
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = viewModel::closeNearbyTransfer) { Text("Cancel") }
            },
            title = { Text("Preparing collection") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    LinearProgressIndicator(
                        progress = { job.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Appends the percent to the job message, for example "<message> 30%".
                    Text("${job.message} ${job.percent}%")
                }
            },
        )
    }
    // Shown whenever a share message is set. Both the OK button and tapping outside call
    // dismissShareMessage.
    state.shareMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissShareMessage,
            confirmButton = {
                TextButton(onClick = viewModel::dismissShareMessage) { Text("OK") }
            },
            title = { Text("Share collection") },
            text = { Text(message) },
        )
    }
}
