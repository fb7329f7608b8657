/*
 * Runs two NearbyCollectionTransfer instances in one Robolectric process, one receiving and one
 * sending, then checks what ReceivedCollectionStore holds. shareFile exports collections from a
 * trial LocalCollectionStore into a zip and builds the header of size, SHA-256 and name that the
 * sender announces. transfer then walks through discovery, connect, the shared confirmation code
 * and both confirmations, keeping each side's last NearbyTransferState from its callback. Both
 * transfer objects write into the same ReceivedCollectionStore that the assertions read. Other
 * tests cover the radio precondition, deleting received collections and SharingProfileStore
 * persistence.
 */
package com.collections.mobile.data

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyCollectionTransferTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val received = ReceivedCollectionStore(File(context.filesDir, "received-collections"))
    /**
     * The picture bytes are compared as-is after the round trip, so any re-encoding along the way
     * would fail the test.
     */
    private val picture = byteArrayOf(7, 1, 9, 4)

    @Before
    fun radiosOn() {
        // Both radios are turned on before each test; transferNeedsBluetooth switches Bluetooth
        // back off to check the refusal.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        @Suppress("DEPRECATION")
        context.getSystemService(WifiManager::class.java)!!.isWifiEnabled = true
    }

    // A share file of the own library (trial store) holding "Films", or "Films" and "Series" when both.
    private fun shareFile(both: Boolean = false): Pair<File, CollectionTransferHeader> {
        // The own library lives under filesDir/own. Only the first item gets a picture, so a
        // single-collection export holds two items and one image.
        val store = LocalCollectionStore.createForTesting(File(context.filesDir, "own"), isTrial = true)
        val films = store.createCollection(NewCollectionDefinition("Films", "Movies"))
        store.createItem(films.id, NewCollectionItem("Alien", year = "1979"), PreparedImage(picture, "alien.jpg", 1, 1))
        store.createItem(films.id, NewCollectionItem("Heat", year = "1995"), null)
        val requests = mutableListOf(CollectionShareRequest(films.id))
        if (both) {
            val series = store.createCollection(NewCollectionDefinition("Series", "Series"))
            store.createItem(series.id, NewCollectionItem("Dark"), PreparedImage(byteArrayOf(3, 3), "dark.jpg", 1, 1))
            requests += CollectionShareRequest(series.id)
        }
        val name = if (both) "My collection" else "Films"
        val file = File(context.cacheDir, "collection-shares/share.zip").also { it.parentFile!!.mkdirs() }
        // Exports the requested collections into the zip under the given name; the two-argument
        // callback is ignored here.
        file.outputStream().use { store.exportRequestedShare(requests, context.cacheDir, it, SharingProfile("Sam"), name) { _, _ -> } }
        // The size and hash are taken from the finished file, so any later change to its bytes
        // makes them disagree with the header, which corruptedPayloadIsRefused relies on.
        return file to CollectionTransferHeader(file.length(), CollectionTransferProtocol.sha256(file), name)
    }

    // One phone receives, the other sends, both confirm the same code; returns both final states.
    private fun transfer(file: File, header: CollectionTransferHeader): Pair<NearbyTransferState, NearbyTransferState> {
        // SupervisorJob keeps a failing child from cancelling its siblings, and Dispatchers.Main
        // runs on the main looper that await idles.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        var sent = NearbyTransferState()
        var got = NearbyTransferState()
        // Each callback overwrites its variable, so only the latest state for each side is kept.
        val receiver = NearbyCollectionTransfer(context, scope, received) { got = it }
        val sender = NearbyCollectionTransfer(context, scope, received) { sent = it }
        try {
            receiver.startReceiving(SharingProfile("Robin"))
            sender.startSending(file, header, SharingProfile("Sam"))
            await { sent.phones.isNotEmpty() }
            // The discovered phone is listed under the receiver's profile name followed by a
            // separator and more text.
            assertTrue(sent.phones.single().name.startsWith("Robin · "))
            sender.connect(sent.phones.single())
            await { sent.phase == NearbyTransferPhase.CONFIRMING && got.phase == NearbyTransferPhase.CONFIRMING }
            // The code is checked to match on both sides before either side confirms.
            assertEquals(sent.code, got.code)
            sender.confirmConnection()
            receiver.confirmConnection()
            // The transfer is finished once neither side is active, whether it ended in success or
            // in error.
            await { !sent.isActive && !got.isActive }
            return sent to got
        } finally {
            sender.close()
            receiver.close()
            scope.cancel()
        }
    }

    // Nearby calls back on the main thread and the work runs on IO threads, so wait in wall-clock time.
    private fun await(condition: () -> Boolean) {
        // Allows 30 seconds of wall-clock time; the check turns a hang into a failure with the
        // message Timed out.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Idling the main looper delivers the posted callbacks; without it the state variables
            // would never change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun collectionReachesTheOtherPhoneAndTheReceiptComesBack() {
        val (file, header) = shareFile()
        val (sent, got) = transfer(file, header)

        assertEquals(NearbyTransferPhase.SUCCESS, got.phase)
        assertEquals(2, got.receipt!!.itemCount)
        assertEquals(1, got.receipt!!.imageCount)
        assertEquals("Sam", got.receipt!!.senderProfile.name)
        assertEquals(NearbyTransferPhase.SUCCESS, sent.phase)
        assertTrue(sent.message, sent.message.startsWith("Received and saved in Other collections on Robin"))
        // After a successful send, the share file no longer exists on the sending side.
        assertFalse("the sent file is removed", file.exists())

        val summary = received.getCollections().single()
        assertEquals("Films", summary.collection.name)
        // A fresh store over the same directory opens the collection, which shows it was written
        // to disk.
        val contents = ReceivedCollectionStore(File(context.filesDir, "received-collections")).openCollection(summary)
        assertEquals(listOf("Alien", "Heat"), contents.items.map { it.title }.sorted())
        val alien = contents.items.single { it.title == "Alien" }
        assertArrayEquals(picture, received.getImage(summary.transferId, alien.imageUrl!!))
    }

    @Test
    fun corruptedPayloadIsRefused() {
        val (file, header) = shareFile()
        val bytes = file.readBytes()
        // Adds one to the middle byte, so the size still matches the header and only the SHA-256
        // differs.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        file.writeBytes(bytes)

        val (sent, got) = transfer(file, header)

        assertEquals(NearbyTransferPhase.ERROR, got.phase)
        assertTrue(got.message, "integrity" in got.message)
        assertEquals(NearbyTransferPhase.ERROR, sent.phase)
        // The failed integrity check leaves nothing saved.
        assertTrue(received.getCollections().isEmpty())
    }

    @Test
    fun transferNeedsBluetooth() {
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        var state = NearbyTransferState()
        // The test reads state immediately, without await, so ERROR must be reported before
        // startReceiving returns.
        NearbyCollectionTransfer(context, CoroutineScope(Dispatchers.Main), received) { state = it }
            .startReceiving(SharingProfile())
        assertEquals(NearbyTransferPhase.ERROR, state.phase)
        assertTrue(state.message.startsWith("Turn on Wi-Fi and Bluetooth"))
    }

    @Test
    fun deletingReceivedCollectionsRemovesThem() {
        val (file, header) = shareFile(both = true)
        received.save(file, header.name, header.sha256)
        // Saving the same file and hash a second time throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { received.save(file, header.name, header.sha256) }
        // Sorting by name makes the destructuring order fixed: Films first, then Series.
        val (films, series) = received.getCollections().sortedBy { it.collection.name }

        received.deleteCollection(films)
        assertEquals(listOf("Series"), received.getCollections().map { it.collection.name })
        val dark = received.openCollection(series).items.single()
        assertArrayEquals(byteArrayOf(3, 3), received.getImage(series.transferId, dark.imageUrl!!))

        received.deleteCollection(series)
        assertTrue(received.getCollections().isEmpty())
        // Deleting the last collection leaves the received-collections directory with no entries
        // at all.
        assertTrue(File(context.filesDir, "received-collections").list()!!.isEmpty())
    }

    @Test
    fun sharingProfileSurvivesANewStore() {
        val file = File(context.filesDir, "sharing-profile.json")
        val photo = Base64.getEncoder().encodeToString(picture)
        // The name is saved with surrounding spaces and loads trimmed; the photo is stored as
        // Base64 text.
        SharingProfileStore(file).save(SharingProfile("  Sam  ", photo))
        assertEquals(SharingProfile("Sam", photo), SharingProfileStore(file).load())

        // A picture one byte larger than SharingProfile.MAX_PICTURE_BYTES before encoding is
        // refused.
        val tooLarge = Base64.getEncoder().encodeToString(ByteArray(SharingProfile.MAX_PICTURE_BYTES + 1))
        assertThrows(IllegalArgumentException::class.java) { SharingProfileStore(file).save(SharingProfile("Sam", tooLarge)) }
        // The refused save leaves the earlier profile intact on disk.
        assertEquals(SharingProfile("Sam", photo), SharingProfileStore(file).load())
    }
}
