/*
 * Starts MainActivity under Robolectric and works the Tools and Settings screens by their labels,
 * checking the view model's state and the files it writes. Before each test, the Before method
 * calls startWebStandIns with the app name, passes the splash and waits for the profile to load.
 * Data is made straight in the view model's localCollectionStore, so screens see it only when they
 * next load. Document pickers are answered through Robolectric's shadows with a content URI backed
 * by a file. The nearby test runs a second NearbyCollectionTransfer in the same JVM as the
 * receiving phone.
 */
package com.collections.mobile.ui

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.collections.mobile.FreshViewModelFactoryRule
import com.collections.mobile.MainActivity
import com.collections.mobile.R
import com.collections.mobile.data.CollectionListViewMode
import com.collections.mobile.data.MovieLookupProvider
import com.collections.mobile.data.NearbyCollectionTransfer
import com.collections.mobile.data.NearbyTransferPhase
import com.collections.mobile.data.NearbyTransferState
import com.collections.mobile.data.NewCollectionDefinition
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.SharingProfile
import com.collections.mobile.data.SharingProfileStore
import com.collections.mobile.data.nearbyTransferPermissions
import com.collections.mobile.startWebStandIns
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// From MainActivity's start, tapped as a user would: the Tools and Settings screens and what they reach.
@RunWith(RobolectricTestRunner::class)
class ToolsAndSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The factory rule is outermost, then the Compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactoryRule()).around(compose)

    /**
     * Read through the activity, so these are valid only once the Compose rule has launched it.
     */
    private val app get() = compose.activity.application
    private val model get() = ViewModelProvider(compose.activity)[CollectionViewModel::class.java]

    @Before
    fun pastTheSplash() {
        startWebStandIns(compose.activity.getString(R.string.app_name))
        compose.mainClock.advanceTimeBy(2_000)
        // Profile loading ends first, so later state checks start from a settled state.
        await { !model.uiState.value.profileBusy }
    }

    // The view model's IO runs on real threads: poll the wall clock, letting compose settle in between.
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // waitForIdle lets Compose apply state posted by background work before each check.
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out in state ${model.uiState.value}" }
            Thread.sleep(20)
        }
    }

    private fun awaitText(text: String, substring: Boolean = false) =
        await { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun openFromDrawer(entry: String) {
        compose.onNodeWithText("☰").performClick()
        compose.onNodeWithText(entry).performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls first, since Settings runs below the visible area.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The Tools screen is a lazy list: its later items exist only once scrolled to.
    private fun tapInTools(text: String) {
        // Scrolls the list by index until a node with the text is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    // Films (Alien, Heat) in the own library, made through the view model's store.
    private fun films(): String {
        // Written straight to the store, so the view model's state holds none of it until a screen
        // reloads or refreshCollections runs.
        val store = model.localCollectionStore
        val films = store.createCollection(NewCollectionDefinition("Films", "Movies"))
        store.createItem(films.id, NewCollectionItem("Alien", year = "1979"), null)
        store.createItem(films.id, NewCollectionItem("Heat", year = "1995"), null)
        return films.id
    }

    // Answers the document picker the screen launched with a document that a file holds.
    private fun pickDocument(file: File) {
        val document = Uri.parse("content://documents/${file.name}")
        // Output and input both map to the same file, so an export writes it and an import reads
        // it back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { FileInputStream(file) }
        pick(document)
    }

    // Answers the picker the screen launched last.
    private fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // Takes the intent of the last activity started for a result, the picker, and answers it
        // with RESULT_OK and the URI; with no picker started this fails.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun toolsShowStatisticsOfEachCollection() {
        films()
        val books = model.localCollectionStore.createCollection(NewCollectionDefinition("Books", "Books"))
        model.localCollectionStore.createItem(books.id, NewCollectionItem("Dune", year = "1965"), null)
        openFromDrawer("Tools")
        // Statistics load when Tools opens; each collection shows its name and type, then its
        // counts.
        awaitText("Films · Movies")
        compose.onNodeWithText("2 items · 0 watched").assertExists()
        // Oldest is the item with the lowest year: 1979 comes before 1995.
        compose.onNodeWithText("Oldest: Alien (1979)").assertExists()
        compose.onNodeWithText("Books · Books").assertExists()
        compose.onNodeWithText("1 items · 0 watched").assertExists()
    }

    @Test
    fun backupBringsADeletedCollectionBack() {
        films()
        openFromDrawer("Tools")
        awaitText("Films · Movies")
        // A file that is no backup is refused, with its reason, and the library stays.
        val notABackup = File(app.cacheDir, "notes.zip").apply { writeText("Lend Dune to Sam") }
        tapInTools("Import backup")
        pickDocument(notABackup)
        // The failure shows as a progress line at 0%, and the error text from the state is on
        // screen.
        awaitText("0% · Restore failed.")
        compose.onNodeWithText(model.uiState.value.error!!).assertExists()
        // The failed restore leaves the library untouched.
        assertEquals(listOf("Films"), model.localCollectionStore.getCollections().map { it.name })

        val backup = File(app.cacheDir, "backup.zip")
        tapInTools("Export backup")
        pickDocument(backup)
        // The export writes into backup.zip through the registered URI.
        awaitText("100% · Database backup saved.")

        // Deleting happens on the collection's own screens: through the view model here.
        model.refreshCollections()
        await { model.uiState.value.collections.isNotEmpty() && !model.uiState.value.isLoading }
        model.selectCollection(model.uiState.value.collections.single())
        await { model.uiState.value.screen == AppScreen.ITEMS && !model.uiState.value.isLoading }
        model.deleteSelectedCollection()
        await { model.uiState.value.collections.isEmpty() && !model.uiState.value.isLoading }
        // Reopens Tools so that its list, with the import entry, is shown again.
        model.showTools()
        await { !model.uiState.value.statisticsLoading }

        tapInTools("Import backup")
        pickDocument(backup)
        awaitText("Database restored. Open a collection to continue.", substring = true)
        // The restore brings the deleted collection back with its two items.
        val restored = model.uiState.value.collections.single()
        assertEquals("Films" to 2, restored.name to restored.itemCount)
        // Opened afresh, the statistics read the restored library.
        model.showTools()
        awaitText("2 items · 0 watched")
    }

    @Test
    fun libraryIsSentToASecondPhone() {
        // Grants the nearby permissions for this SDK level and turns on Bluetooth and Wi-Fi
        // through the shadows.
        shadowOf(app).grantPermissions(*nearbyTransferPermissions(Build.VERSION.SDK_INT).toTypedArray())
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        @Suppress("DEPRECATION")
        app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = true
        films()
        // The second phone: its own transfer and received collections, in the same JVM.
        val received = ReceivedCollectionStore(File(app.filesDir, "second-phone"))
        var other = NearbyTransferState()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The second phone's transfer saves into its own received store and reports each state
        // into other.
        val phone = NearbyCollectionTransfer(app, scope, received) { other = it }
        try {
            // Receives under the profile name Robin, which the sender's list shows followed by
            // more text.
            phone.startReceiving(SharingProfile("Robin"))
            openFromDrawer("Tools")
            tapInTools("Send")
            awaitText("Robin · ", substring = true)
            compose.onNodeWithText("Robin · ", substring = true).performClick()
            await { other.phase == NearbyTransferPhase.CONFIRMING }
            // Both sides confirm: the user taps They match here and the second phone confirms in
            // code.
            compose.onNodeWithText("They match").performClick()
            phone.confirmConnection()
            await { other.phase == NearbyTransferPhase.SUCCESS }
            awaitText("Transfer confirmed")
            val films = received.getCollections().single()
            assertEquals("Films", films.collection.name)
            // Titles are sorted before comparing, so the check does not depend on the order
            // received.
            assertEquals(listOf("Alien", "Heat"), received.openCollection(films).items.map { it.title }.sorted())
        } finally {
            // Closes the second phone's transfer and cancels its scope even when the test fails,
            // so nothing from it runs into the next test.
            phone.close()
            scope.cancel()
        }
    }

    @Test
    fun bodySizeAndListModeApplyAndSurviveARestart() {
        openFromDrawer("Settings")
        // The first + raises the body size by one, to 15.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onNodeWithText("Quick list").performClick()
        compose.waitForIdle()
        // Applied at once: the theme scales the text by the body size.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Text size: 15").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The font scale is the body size over 14, so 15 gives 15/14 ≈ 1.071.
        assertEquals(15 / 14f, layouts.single().layoutInput.density.fontScale, 0.001f)
        // A new view model, as a restarted app makes it, reads the same settings.
        val restarted = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[
            CollectionViewModel::class.java,
        ].uiState.value.appearance
        assertEquals(15 to CollectionListViewMode.QUICK, restarted.bodySize to restarted.listViewMode)
    }

    @Test
    fun chosenLookupSettingsAreUsedByTheNextSearch() {
        openFromDrawer("Settings")
        // performScrollTo stops at the chips' own (horizontal) row: bring the row in view by the button under it.
        compose.onNodeWithText("Save movie lookup").performScrollTo()
        // Picks the lookup provider chip, then gives its key.
        compose.onNodeWithText("TheTVDB").performClick()
        compose.onNodeWithText("TheTVDB API key").performScrollTo().performTextReplacement("standin-tvdb-key")
        tap("Save movie lookup")
        // Opens the book-language choice, which shows Dutch, and picks German.
        tap("Dutch")
        compose.onNodeWithText("German").performClick()
        compose.onNodeWithText("German").assertExists()
        // Read once on the test thread, so the IO block uses this instance without going through
        // the activity.
        val model = model
        // The book search runs on an IO thread; the result's source names the chosen language.
        val books = runBlocking(Dispatchers.IO) { model.searchBooks("", "Kafka") }
        assertEquals(listOf("Die Verwandlung" to "BoekenBase · German"), books.map { it.title to it.source })
        val movie = runBlocking { model.searchImdb("Starfall Harbor (2004)", false) }.single()
        // The movie search uses the chosen provider and returns that provider's id.
        assertEquals(MovieLookupProvider.TVDB to "4101", movie.provider to movie.providerId)
    }

    @Test
    fun sharingProfileGetsANameAndAPicture() {
        openFromDrawer("Settings")
        compose.onNodeWithText("Name").performScrollTo().performTextInput("Sam")
        tap("Save name")
        await { model.uiState.value.sharingProfile.name == "Sam" }
        // A 600×400 PNG in the cache.
        val photo = File(app.cacheDir, "me.png").apply { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", this) }
        tap("Picture")
        pick(Uri.fromFile(photo))
        awaitText("Remove")
        val saved = SharingProfileStore(File(app.filesDir, "sharing-profile.json")).load()
        assertEquals("Sam", saved.name)
        // The stored picture is 256×170. The 600-wide side shrinks to 256, and 400 shrinks by the
        // same ratio to about 170.7, kept as 170.
        assertEquals(256 to 170, ImageIO.read(Base64.getDecoder().decode(saved.pictureBase64).inputStream()).let { it.width to it.height })
        tap("Remove")
        await { model.uiState.value.sharingProfile.pictureBase64 == null }
        // After Remove, the stored profile holds only the name.
        assertEquals(SharingProfile("Sam"), SharingProfileStore(File(app.filesDir, "sharing-profile.json")).load())
    }

    @Test
    fun gcdSessionIsSetThenDisconnected() {
        openFromDrawer("Settings")
        tap("Comic lookup")
        awaitText("Not connected to GCD")
        compose.onNodeWithText("GCD session cookie (sessionid=…)").performTextInput("sessionid=abc123")
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Connected to GCD").assertExists()
        // Connecting stores the cookie at once, and a new SettingsStore reads it back.
        assertEquals("sessionid=abc123", SettingsStore(app).loadGcdSettings().sessionCookie)
        compose.onNodeWithText("Disconnect").performClick()
        compose.onNodeWithText("Not connected to GCD").assertExists()
        // Disconnecting leaves an empty cookie.
        assertEquals("", SettingsStore(app).loadGcdSettings().sessionCookie)
    }

    @Test
    fun kodiAndCollectionServiceShowTheTrialMessage() {
        openFromDrawer("Settings")
        tap("Kodi")
        // Each paid-only entry opens a dialog with the trial message; OK closes it.
        compose.onNodeWithText("Kodi settings is available in the full paid version.").assertExists()
        compose.onNodeWithText("OK").performClick()
        tap("Storage and collection service")
        compose.onNodeWithText("Remote storage and Collection Data Service is available in the full paid version.").assertExists()
        // Neither refusal leaves SETTINGS.
        assertEquals(AppScreen.SETTINGS, model.uiState.value.screen)
    }

    @Test
    fun updatePanelChecksTheUpdateSite() {
        openFromDrawer("Settings")
        tap("Check for App Update")
        // Robolectric reads no identity from the downloaded APK, so the check ends there.
        awaitText("Version 1.10.0 was downloaded but could not be read as an app package.")
    }
}
