/*
 * Runs a one-to-one collection transfer between two phones over Google Nearby Connections: the
 * receiving phone advertises itself, and the sending phone discovers it and requests a connection.
 * Each attempt owns a session number that release() increments. Callbacks and coroutines capture
 * that number and check current() before acting, so late events from an abandoned attempt do
 * nothing. Progress is published through onState as phases: WAITING or SEARCHING, then CONNECTING,
 * CONFIRMING, TRANSFERRING and VERIFYING, ending in SUCCESS or ERROR. The sender streams a
 * prepared file; the receiver verifies it, stores it and sends back a byte receipt, which the
 * sender checks before finishing.
 */
package com.collections.mobile.data

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onState is invoked synchronously from publish() on whatever thread triggered the change,
 * including Nearby callbacks and coroutines launched in scope.
 */
class NearbyCollectionTransfer(
    private val context: Context,
    internal val scope: CoroutineScope,
    internal val receivedCollections: ReceivedCollectionStore,
    private val onState: (NearbyTransferState) -> Unit,
) {
    /**
     * Lazy so that release() can tell through isInitialized() whether a Nearby client was ever
     * created, and skip stopping one that never existed.
     */
    private val clientDelegate = lazy {
        Nearby.getConnectionsClient(context)
    }
    private val client get() = clientDelegate.value
    internal val temporaryFiles = CollectionTransferFiles(context.cacheDir)
    /**
     * Only publish() assigns this, so the field always equals the last value handed to onState.
     */
    internal var state = NearbyTransferState()
        private set
    /**
     * Set only after a successful connection result; onPayloadReceived ignores payloads until
     * then.
     */
    private var connected = false
    /**
     * Set once the sender accepts a valid receipt; it silences disconnect errors and further
     * transfer updates while the send is being finished.
     */
    private var finishing = false
    /**
     * Incremented by every release(); a captured value that no longer matches marks its callback
     * as stale.
     */
    private var session = 0
    /**
     * The single peer this attempt talks to; connection requests from any other endpoint id are
     * rejected.
     */
    private var endpoint: String? = null
    private var outgoing: File? = null
    private var header: CollectionTransferHeader? = null
    /**
     * On the sender this is the id of the outgoing stream. On the receiver a non-null value means
     * a stream has already arrived.
     */
    private var payloadId: Long? = null
    private var stream: InputStream? = null
    /**
     * Receiver only: completed by the SUCCESS transfer update and awaited by receiveStream before
     * verification begins.
     */
    private var payloadComplete: CompletableDeferred<Unit>? = null
    /**
     * Holds at most one pending timeout or watchdog; each new one cancels the previous.
     */
    private var timeoutJob: Job? = null
    private var transferJob: Job? = null

    fun startReceiving(profile: SharingProfile) = start(null, null, profile)

    fun startSending(file: File, metadata: CollectionTransferHeader, profile: SharingProfile) =
        start(file, metadata, profile)

    /**
     * close() runs first so the previous attempt's session is invalidated and its callbacks become
     * no-ops before new ones are registered.
     */
    private fun start(file: File?, metadata: CollectionTransferHeader?, profile: SharingProfile) {
        close()
        val fallback = Build.MODEL
        // Four uppercase hex characters taken from a random UUID, passed to sharingPhoneName along
        // with the device model.
        val random = UUID.randomUUID().toString().take(4).uppercase()
        val phoneName = sharingPhoneName(profile, fallback, random)
        val sending = file != null
        publish(
            NearbyTransferState(
                if (sending) NearbyTransferPhase.SEARCHING else NearbyTransferPhase.WAITING,
                sending,
                phoneName,
                message = if (sending) "On the other phone, tap Receive. Then choose it below."
                else "Ready. On the other phone, tap Send and choose this phone.",
            ),
        )
        // Stored before the checks below; if any check fails, fail() calls release(), which clears
        // them again.
        outgoing = file
        header = metadata
        try {
            val availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
            // require throws IllegalArgumentException, whose message reaches the user through the
            // catch block that calls fail().
            require(availability == ConnectionResult.SUCCESS) {
                "Nearby transfer needs Google Play services enabled and up to date on both phones."
            }
            val bluetooth = context.getSystemService(BluetoothManager::class.java)?.adapter
            val wifi = context.getSystemService(WifiManager::class.java)
            require(bluetooth?.isEnabled == true && wifi?.isWifiEnabled == true) {
                "Turn on Wi-Fi and Bluetooth on both phones, then try again. No internet connection is needed."
            }
            // Location services are checked only below API 33.
            val locationRequired = Build.VERSION.SDK_INT < 33
            if (locationRequired) {
                val location = context.getSystemService(LocationManager::class.java)
                require(location != null && LocationManagerCompat.isLocationEnabled(location)) {
                    "On this Android version, turn on Location to find nearby phones, then try again."
                }
            }

            // Read after close() has incremented session, so this token belongs to the new
            // attempt.
            val current = session
            if (!sending) {
                client.startAdvertising(
                    phoneName,
                    SERVICE_ID,
                    lifecycle(current),
                    AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build(),
                ).addOnFailureListener {
                    if (current(current)) {
                        fail("Could not make this phone visible. Check Wi-Fi, Bluetooth and nearby permissions, then try again.")
                    }
                }
            } else {
                client.startDiscovery(
                    SERVICE_ID,
                    object : EndpointDiscoveryCallback() {
                        override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
                            // Results are dropped once the user has picked a phone (phase no
                            // longer SEARCHING) or when they belong to another service.
                            if (
                                !current(current) || state.phase != NearbyTransferPhase.SEARCHING ||
                                info.serviceId != SERVICE_ID
                            ) return
                            // Removing any entry with the same id first means a rediscovered
                            // endpoint replaces its old name instead of appearing twice; the list
                            // stays sorted by name.
                            publish(
                                state.copy(
                                    phones = (state.phones.filterNot { it.id == id } + NearbyPhone(
                                        id,
                                        info.endpointName,
                                    )).sortedBy { it.name },
                                ),
                            )
                        }

                        override fun onEndpointLost(id: String) {
                            if (!current(current)) return
                            publish(state.copy(phones = state.phones.filterNot { it.id == id }))
                        }
                    },
                    DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build(),
                ).addOnFailureListener {
                    if (current(current)) {
                        fail("Could not search for phones. Check Wi-Fi, Bluetooth and nearby permissions, then try again.")
                    }
                }
            }
            // Overall limit for reaching a connection; later phases replace it with their own
            // timeouts.
            timeout(120_000L, "No connection was made. Keep both phones close and try Send / Receive again.")
        } catch (exception: Exception) {
            fail(exception.message ?: "Nearby transfer could not start.")
        }
    }

    /**
     * Only allowed while searching. endpoint is set before requestConnection so that
     * onConnectionInitiated accepts only this id.
     */
    fun connect(phone: NearbyPhone) {
        if (state.phase != NearbyTransferPhase.SEARCHING) return
        endpoint = phone.id
        publish(
            state.copy(
                phase = NearbyTransferPhase.CONNECTING,
                peerName = phone.name,
                phones = emptyList(),
                message = "Connecting to ${phone.name}…",
            ),
        )
        val current = session
        try {
            // The point-to-point strategy allows a single connection, so discovery stops once a
            // phone is chosen.
            client.stopDiscovery()
            client.requestConnection(state.phoneName, phone.id, lifecycle(current))
                .addOnFailureListener {
                    if (current(current)) {
                        fail("Could not connect to that phone. Ask it to tap Receive again and retry.")
                    }
                }
            timeout(60_000L, "The other phone did not answer. Try again.")
        } catch (exception: Exception) {
            fail(exception.message ?: "Connection failed.")
        }
    }

    /**
     * Shared by both roles: the receiver passes it to startAdvertising, the sender to
     * requestConnection.
     */
    private fun lifecycle(current: Int) = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
            // Rejects stale attempts, endpoints other than the chosen one, and requests outside
            // WAITING or CONNECTING. A phone that is already confirming one peer therefore refuses
            // a second peer.
            if (
                !current(current) ||
                (endpoint != null && endpoint != id) ||
                state.phase !in setOf(
                    NearbyTransferPhase.WAITING,
                    NearbyTransferPhase.CONNECTING,
                )
            ) {
                client.rejectConnection(id)
                return
            }
            // The receiver learns its peer here; for the sender this repeats the id chosen in
            // connect().
            endpoint = id
            client.stopAdvertising()
            client.stopDiscovery()
            // Without authentication digits there is nothing for the user to compare, so the
            // attempt fails instead of asking for confirmation.
            if (info.authenticationDigits.isBlank()) {
                fail("The connection could not be verified. Try again.")
                return
            }
            publish(
                state.copy(
                    phase = NearbyTransferPhase.CONFIRMING,
                    peerName = info.endpointName,
                    code = info.authenticationDigits,
                    message = "Check that both phones show this code.",
                ),
            )
            // Gives the user 60 seconds to compare the codes and confirm.
            timeout(60_000L, "Connection confirmation timed out. Try again.")
        }

        override fun onConnectionResult(id: String, result: ConnectionResolution) {
            // Results for other endpoints or for stale sessions are ignored.
            if (!current(current) || endpoint != id) return
            if (!result.status.isSuccess) {
                fail("The connection was declined or could not be completed. Try again.")
                return
            }
            // Payloads are only accepted from this point on.
            connected = true
            publish(
                state.copy(
                    phase = NearbyTransferPhase.TRANSFERRING,
                    code = "",
                    message = if (state.isSender) "Sending collection…" else "Receiving collection…",
                ),
            )
            timeout(120_000L, "The transfer stopped responding. Keep both phones open and try again.")
            // Only the sender starts a payload; the receiver waits for it in onPayloadReceived.
            if (state.isSender) sendStream(id, current)
        }

        override fun onDisconnected(id: String) {
            // After the sender has set finishing, a disconnect is the expected teardown and not an
            // error.
            if (current(current) && endpoint == id && !finishing) {
                fail("The other phone disconnected before receipt was confirmed. Try again.")
            }
        }
    }

    /**
     * Called when the user confirms the code. The phase returns to CONNECTING until
     * onConnectionResult reports that both sides accepted. The payload callback is bound to this
     * session here.
     */
    fun confirmConnection() {
        val target = endpoint ?: return
        if (state.phase != NearbyTransferPhase.CONFIRMING) return
        val current = session
        publish(
            state.copy(
                phase = NearbyTransferPhase.CONNECTING,
                code = "",
                message = "Waiting for the other phone to confirm…",
            ),
        )
        try {
            client.acceptConnection(target, payloadCallback(current)).addOnFailureListener {
                if (current(current)) fail("The connection could not be accepted. Try again.")
            }
        } catch (exception: Exception) {
            fail(exception.message ?: "The connection could not be accepted.")
        }
    }

    /**
     * Opens the outgoing stream on the IO dispatcher. If the session ended while it was opening,
     * handedOff is still false and the finally block closes the stream.
     */
    private fun sendStream(target: String, current: Int) {
        val source = outgoing ?: return
        val metadata = header ?: return
        transferJob = scope.launch {
            var opened: InputStream? = null
            // Once the stream is given to Nearby, Nearby is responsible for closing it.
            var handedOff = false
            try {
                withContext(Dispatchers.IO) { opened = temporaryFiles.openOutgoing(source, metadata) }
                val input = requireNotNull(opened)
                if (!current(current)) return@launch
                // Kept in the field so that release() or the confirmed-send path can finish it
                // later.
                stream = input
                handedOff = true
                val payload = Payload.fromStream(input)
                payloadId = payload.id
                client.sendPayload(target, payload).addOnFailureListener {
                    if (current(current)) fail("The collection could not be sent. Try again.")
                }
            } catch (exception: Exception) {
                if (current(current)) {
                    fail(exception.message ?: "The collection could not be sent.")
                }
            } finally {
                if (!handedOff) {
                    withContext(NonCancellable + Dispatchers.IO) {
                        opened?.close()
                    }
                }
            }
        }
    }

    private fun payloadCallback(current: Int) = object : PayloadCallback() {
        override fun onPayloadReceived(id: String, payload: Payload) {
            if (!current(current) || !connected || endpoint != id) return
            // On the sender, the only expected payload is the BYTES receipt from the receiver.
            if (state.isSender) {
                if (finishing) return
                val message = payload.asBytes()
                val metadata = header
                val expected = payloadId
                // The receipt must match the id of the payload that was sent and the header's
                // sha256; anything else fails.
                if (
                    payload.type == Payload.Type.BYTES &&
                    message != null &&
                    metadata != null &&
                    expected != null &&
                    CollectionTransferProtocol.verifiesReceipt(
                        message,
                        expected,
                        metadata.sha256,
                    )
                ) {
                    // The pending timeout is cancelled first so that it cannot fail the finished
                    // transfer.
                    timeoutJob?.cancel()
                    finishing = true
                    val sentStream = stream
                    val sentFile = outgoing
                    // The fields are cleared so that a later release() does not also pass the
                    // stream and file to finishOutgoing; finishConfirmedSend receives them
                    // instead.
                    stream = null
                    outgoing = null
                    transferJob = scope.launch { finishConfirmedSend(current, sentStream, sentFile) }
                } else {
                    fail("The other phone sent an invalid receipt. Receipt could not be confirmed.")
                }
                return
            }
            // The receiver accepts exactly one STREAM payload. A second payload, or one of another
            // type, fails the attempt.
            if (payload.type != Payload.Type.STREAM || payloadId != null) {
                fail("Unexpected transfer data. Please try again.")
                return
            }
            val received = payload.asStream()?.asInputStream()
            if (received == null) {
                fail("No collection data was received.")
                return
            }
            stream = received
            payloadId = payload.id
            // Created before receiveStream, which returns immediately when no deferred exists.
            payloadComplete = CompletableDeferred()
            receiveStream(received, payload.id, id, current)
        }

        override fun onPayloadTransferUpdate(id: String, update: PayloadTransferUpdate) {
            if (!current(current) || finishing || endpoint != id) return
            // Only updates for the tracked payload count; receipts and other payloads are ignored.
            if (payloadId == null || payloadId != update.payloadId) return
            when (update.status) {
                PayloadTransferUpdate.Status.IN_PROGRESS -> {
                    if (state.phase == NearbyTransferPhase.TRANSFERRING) {
                        if (state.isSender) {
                            // Example: with a header of 1,000,000 bytes and 250,000 transferred,
                            // the result is 25. The value is capped at 99 so that 100 appears only
                            // on SUCCESS. The total falls back to 1 when there is no header.
                            val total = header?.bytes ?: 1L
                            publish(
                                state.copy(
                                    percent = (update.bytesTransferred * 100L / total)
                                        .toInt()
                                        .coerceIn(0, 99),
                                ),
                            )
                        }
                        // Every progress update restarts the inactivity timeout for both roles.
                        timeout(120_000L, "The transfer stopped responding. Please try again.")
                    }
                }
                PayloadTransferUpdate.Status.SUCCESS -> {
                    // Unblocks the receiver's await; on the sender payloadComplete is null.
                    payloadComplete?.complete(Unit)
                    if (state.isSender && state.phase == NearbyTransferPhase.TRANSFERRING) {
                        publish(
                            state.copy(
                                phase = NearbyTransferPhase.VERIFYING,
                                percent = 100,
                                message = "Waiting for the receiving phone to verify the data…",
                            ),
                        )
                        // Allows 30 minutes for the receiver to verify and reply, since verifying
                        // a large library can take long.
                        timeout(
                            1_800_000L,
                            "Data was sent, but the receiving phone did not confirm receipt. Check Other collections on that phone before retrying.",
                        )
                    }
                }
                PayloadTransferUpdate.Status.FAILURE,
                PayloadTransferUpdate.Status.CANCELED -> {
                    // Makes the pending await throw before fail() tears the session down.
                    payloadComplete?.completeExceptionally(IOException("The transfer was interrupted."))
                    fail("The transfer was interrupted. Please try again.")
                }
                else -> Unit
            }
        }
    }

    /**
     * Receives, verifies and stores a collection, then sends the receipt. The finally block
     * removes the working files on every path.
     */
    private fun receiveStream(input: InputStream, receivedId: Long, peer: String, current: Int) {
        val complete = payloadComplete ?: return
        transferJob = scope.launch {
            val workingDirectory = File(context.cacheDir, "nearby-transfer-test")
            // A random name keeps each attempt's file distinct inside the shared working
            // directory.
            val incoming = File(workingDirectory, "received-${UUID.randomUUID()}.zip")
            try {
                val metadata = withContext(Dispatchers.IO) {
                    // The stream is read into a file while Nearby is still delivering it. The
                    // bytes received so far drive the receiver's progress.
                    receiveHeader(workingDirectory, input, incoming, current)
                }
                // Waits for Nearby to report SUCCESS so that the file is complete before
                // verification; it throws if the transfer failed or was cancelled.
                complete.await()
                if (!current(current)) return@launch
                publish(
                    state.copy(
                        phase = NearbyTransferPhase.VERIFYING,
                        percent = 0,
                        message = "Checking received collection…",
                    ),
                )
                // Uses the elapsedRealtime clock and is polled once a second by the loop below.
                val watchdog = CollectionVerificationWatchdog(SystemClock::elapsedRealtime)
                timeoutJob?.cancel()
                // Replaces the transfer timeout. A stall fails the attempt, while a slow check
                // only adds a message.
                timeoutJob = scope.launch {
                    while (true) {
                        delay(1_000)
                        if (!current(current)) return@launch
                        when (watchdog.snapshot()) {
                            CollectionVerificationWatchdogState.Healthy -> Unit
                            CollectionVerificationWatchdogState.SlowForLargeLibrary ->
                                publish(
                                    state.copy(
                                        message = "Checking the received library…\n" +
                                            COLLECTION_VERIFICATION_SLOW_MESSAGE,
                                    ),
                                )
                            CollectionVerificationWatchdogState.Stalled ->
                                fail(COLLECTION_VERIFICATION_STALLED_MESSAGE)
                        }
                    }
                }
                // If the session ends during verification, the receipt is invalidated. A
                // cancellation exception from a stale session becomes null instead of failing the
                // newer attempt.
                val result = withContext(Dispatchers.IO) {
                    try {
                        receiveCollectionFile(context, incoming, metadata, watchdog).also {
                            if (!current(current)) invalidateCollectionReceipt()
                        }
                    } catch (exception: CollectionReceiptCancelledException) {
                        if (current(current)) throw exception
                        null
                    }
                }
                if (!current(current)) return@launch
                // NonCancellable so that accepting into the store is not cut short if the job is
                // cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    receivedCollections.accept(incoming)
                }
                // Cleared so that release() no longer hands the received stream to finishOutgoing.
                this@NearbyCollectionTransfer.stream = null
                if (!current(current)) return@launch
                // The receipt carries the received payload id and the header's sha256, which the
                // sender checks with verifiesReceipt.
                client.sendPayload(
                    peer,
                    Payload.fromBytes(CollectionTransferProtocol.receipt(receivedId, metadata.sha256)),
                )
                // Stops the watchdog loop before SUCCESS is published.
                timeoutJob?.cancel()
                publish(
                    state.copy(
                        phase = NearbyTransferPhase.SUCCESS,
                        percent = 100,
                        message = "Saved in Other collections. Your own library is unchanged.",
                        receipt = result,
                    ),
                )
            } catch (exception: Exception) {
                if (current(current)) fail(exception.message ?: "The collection could not be received.")
            } finally {
                // NonCancellable because release() may have cancelled this job, and cleanup must
                // still run.
                withContext(NonCancellable + Dispatchers.IO) {
                    temporaryFiles.cleanupReceive(workingDirectory, incoming)
                }
            }
        }
    }

    /**
     * Each call replaces the pending timer. The timer captures session, so a timer left over from
     * an earlier attempt cannot fail a new one.
     */
    private fun timeout(millis: Long, message: String) {
        timeoutJob?.cancel()
        val current = session
        timeoutJob = scope.launch {
            delay(millis)
            if (current(current)) fail(message)
        }
    }

    /**
     * The ERROR state is built from the current state before release() clears the fields. It is
     * published after release(), so no stale callback can publish over it.
     */
    internal fun fail(message: String) {
        val failed = state.copy(
            phase = NearbyTransferPhase.ERROR,
            phones = emptyList(),
            code = "",
            message = message,
        )
        release()
        publish(failed)
    }

    /**
     * A token is current only while it equals session and the published state reports isActive.
     */
    internal fun current(token: Int) = token == session && state.isActive

    internal fun release() {
        // Incrementing first makes every captured token stale before anything else is torn down.
        session++
        timeoutJob?.cancel()
        transferJob?.cancel()
        payloadComplete?.cancel()
        payloadComplete = null
        // Stop errors are swallowed so that teardown always continues.
        if (clientDelegate.isInitialized()) runCatching {
            client.stopDiscovery()
            client.stopAdvertising()
            client.stopAllEndpoints()
        }
        // Captured before the fields are nulled. Cleanup runs on its own IO scope, which does not
        // depend on scope and is not awaited.
        val staleStream = stream
        val staleFile = outgoing
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { temporaryFiles.finishOutgoing(staleStream, staleFile) }
        }
        stream = null
        outgoing = null
        header = null
        payloadId = null
        endpoint = null
        connected = false
        finishing = false
    }

    /**
     * Returns to the default state after tearing the attempt down.
     */
    fun close() {
        release()
        publish(NearbyTransferState())
    }

    /**
     * state is assigned before the callback, so listeners that read state see the new value.
     */
    internal fun publish(next: NearbyTransferState) {
        state = next
        onState(next)
    }

    private companion object {
        /**
         * Both phones must use the same id; onEndpointFound also rejects endpoints with a
         * different service id.
         */
        const val SERVICE_ID = "com.collections.mobile.direct-collection-test.v1"
    }
}
