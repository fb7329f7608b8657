/*
 * Drives MainActivity through Compose semantics to add items to several collection types and save
 * them. Items are found by title, ISBN, a barcode scan or a comics search. Each test creates a
 * collection through CollectionViewModel and opens the item editor. It then acts on the screen by
 * text and label and waits on both uiState and visible text, because the lookups run on real IO
 * threads. Later tests pick and then remove an item's picture, and check the prompt shown when
 * leaving an edited form.
 */
package com.collections.mobile.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.collections.mobile.FreshViewModelFactoryRule
import com.collections.mobile.MainActivity
import com.collections.mobile.startWebStandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.scanner.CameraBarcodeScanner
import standin.scanner.ScannedBarcode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddItemScreenTest {
    /**
     * order = 0 makes this the outer rule, so it is in place before the compose rule launches the
     * activity and creates its view model.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactoryRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // In the test's sandbox, where the stand-in server gets the TLS provider the app's connections use.
    @Before
    fun standIns() = startWebStandIns("collections")

    /**
     * ViewModelProvider returns the activity's existing CollectionViewModel, so the test and the
     * UI act on the same instance.
     */
    private val model get() = ViewModelProvider(rule.activity)[CollectionViewModel::class.java]
    /**
     * This is a getter, so every read returns the current uiState value.
     */
    private val state get() = model.uiState.value

    /** Waits on the wall clock (the lookups run on real IO threads), idling the main looper meanwhile. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Each wait is limited to 20 seconds of wall-clock time.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // waitForIdle lets recomposition and main-thread work settle before the condition is
            // checked.
            rule.waitForIdle()
            if (condition()) return
            // On timeout, the message lists every text on screen, gathered level by level from
            // each root's semantics tree, to show where the flow stopped.
            check(System.currentTimeMillis() < deadline) {
                "Timed out waiting for $what; shown: " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes()
                    .flatMap { root -> generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten() }
                    .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
            }
            Thread.sleep(25)
        }
    }

    /**
     * Matches substrings, so a node that merely contains the text counts as shown.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Looks only at nodes that accept text input, so a button or plain text with the same words is
     * never matched as a field.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Takes the first node with the text and tries to scroll it into view, ignoring any failure.
     * It then fires OnClick through semantics.
     */
    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    /** A new collection of [type], then ADD_ITEM on it (by "Scan" when [scan]). */
    private fun addItemTo(type: String, scan: Boolean = false) {
        // Advances the compose clock by two seconds before waiting for the home screen.
        rule.mainClock.advanceTimeBy(2_000)
        waitFor("the app past the splash") { shown("Collections") }
        // Creates the collection by calling the view model on the UI thread, without going through
        // the screens.
        rule.runOnUiThread { model.saveNewCollection("My $type", type, emptyList()) }
        waitFor("the new collection") { state.screen == AppScreen.ITEMS && state.selectedCollection?.type == type }
        rule.runOnUiThread { if (scan) model.startScanItem() else model.startAddItem() }
        // Waits for the Save button and for loading to finish as well as for ADD_ITEM, since the
        // screen can switch before the editor is ready.
        waitFor("the item editor") { state.screen == AppScreen.ADD_ITEM && !state.isLoading && shown("Save") }
    }

    private fun save(title: String, listedAs: String = title) {
        click("Save")
        // listedAs is the text the list row shows, which can differ from the saved title.
        waitFor("the saved item in the list") { state.screen == AppScreen.ITEMS && state.items.any { it.title == title } && shown(listedAs) }
    }

    @Test
    fun bookBySearchingATitleFillsTitleAuthorAndCover() {
        addItemTo("Books")
        click("Look up")
        field("Book title").performTextInput("Dune")
        click("Search")
        waitFor("the book results") { shown("Frank Herbert") }
        click("Frank Herbert", substring = true)
        // A set preparedImage means the cover was fetched and prepared; the vanished lookup prompt
        // means the details were applied to the form.
        waitFor("the book's details and cover") { state.preparedImage != null && !shown("Look up a book") }
        field("Title").assertExists().assert(hasText("Dune"))
        field("Author").assert(hasText("Frank Herbert"))
        rule.onNodeWithContentDescription("Picture").assertExists()
        save("Dune")
        val saved = state.items.single { it.title == "Dune" }
        assertTrue(saved.imageUrl != null)
    }

    @Test
    fun bookByIsbn() {
        addItemTo("Books")
        click("Look up")
        field("ISBN").performTextInput("9780441013593")
        click("Search by ISBN")
        waitFor("the ISBN result") { shown("Frank Herbert") }
        click("Frank Herbert", substring = true)
        waitFor("the book's details") { !shown("Look up a book") }
        // Only requires the ISBN field's text to contain the number.
        rule.onNode(hasSetTextAction() and hasText("ISBN")).performScrollTo().assert(hasText("9780441013593", substring = true))
    }

    @Test
    fun movieThroughTheMovieSearchWithItsPoster() {
        addItemTo("Movies")
        click("Look up")
        field("Movie title").performTextInput("Starfall Harbor")
        click("Search")
        waitFor("the movie results") { shown("Owen Hale") }
        click("Owen Hale", substring = true)
        waitFor("the movie's details and poster") { state.preparedImage != null && !shown("Look up a movie") }
        field("Director").assert(hasText("Lena Brook"))
        save("Starfall Harbor")
    }

    @Test
    fun musicAlbumByBarcodeThroughTheScanner() {
        // The barcode is set before the editor opens, so the scan started by addItemTo(scan =
        // true) yields this code.
        CameraBarcodeScanner.holdUp(ScannedBarcode("5012345678900"))
        addItemTo("Music", scan = true)
        // scanNewItemOnOpen must already be cleared by the time the editor shows.
        assertEquals(false, state.scanNewItemOnOpen)
        waitFor("the album found by its barcode") { shown("The Tidewater Band") }
        click("The Tidewater Band", substring = true)
        waitFor("the album's details and cover") { state.preparedImage != null && !shown("Look up an album") }
        field("Artist").assert(hasText("The Tidewater Band"))
        field("Format").performScrollTo().assert(hasText("CD"))
        save("Harbor Lights")
    }

    @Test
    fun dvdByBarcodeThroughTheScanner() {
        CameraBarcodeScanner.holdUp(ScannedBarcode("8712345678906"))
        addItemTo("DVD", scan = true)
        waitFor("the film found by the DVD's barcode") { shown("Owen Hale") }
        click("Owen Hale", substring = true)
        waitFor("the film's details") { !shown("Look up a movie") }
        field("Barcode").performScrollTo().assert(hasText("8712345678906"))
        save("Starfall Harbor")
    }

    @Test
    fun comicFromGcd() {
        addItemTo("Comics")
        click("Look up")
        field("Series title").performTextInput("Spider-Man")
        // Takes the first of the fields labelled Issue number.
        rule.onAllNodes(hasSetTextAction() and hasText("Issue number"))[0].performTextInput("1")
        click("Search")
        waitFor("the GCD issue") { shown("Spider-Man #1") }
        click("Spider-Man #1")
        waitFor("the issue's details and cover") { state.preparedImage != null && !shown("Look up a comic") }
        field("Artist").assert(hasText("Todd McFarlane", substring = true))
        // The saved title and the text in the list differ, and the item keeps the GCD issue id
        // from the chosen result.
        save("Spider-Man 1", listedAs = "Spider-Man #1")
        assertEquals("101", state.items.single().gcdIssueId)
    }

    /** Answers the photo picker the editor opened with a picture file. */
    private fun pickPicture() {
        // A 40 by 60 PNG written to the cache serves as the picked file.
        val picture = File(rule.activity.cacheDir, "stamp.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = shadowOf(rule.activity)
        // Answers the activity that the editor started for a result with RESULT_OK and the file's
        // Uri.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Done once the image is prepared and processing has finished.
        waitFor("the chosen picture") { state.preparedImage != null && !state.isImageProcessing }
    }

    private fun editAndSave(change: () -> Unit) {
        // Scrolls the details screen until the Edit button is composed before clicking it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Edit"))
        click("Edit")
        waitFor("the editor in DETAILS") { state.isEditing && shown("Choose picture") }
        change()
        click("Save")
        // Done once editing and saving have both ended.
        waitFor("the edit saved") { !state.isEditing && !state.isSaving }
    }

    @Test
    fun editingAnItemsPictureThenRemovingIt() {
        addItemTo("Stamps")
        field("Title").performTextInput("Penny Black")
        save("Penny Black")
        click("Penny Black")
        waitFor("the item's details") { state.screen == AppScreen.DETAILS && state.selectedItem != null }
        assertNull(state.selectedItem?.imageUrl)
        editAndSave {
            click("Choose picture")
            pickPicture()
            rule.onNodeWithContentDescription("Picture").assertExists()
        }
        assertTrue(state.items.single().imageUrl != null)
        // After the save, the app may show either the details or the list; the next line opens the
        // item again if it landed on the list.
        waitFor("the item's details or the list") { state.screen == AppScreen.DETAILS || state.screen == AppScreen.ITEMS && shown("Penny Black") }
        if (state.screen == AppScreen.ITEMS) click("Penny Black")
        waitFor("the item's details with its picture") { state.screen == AppScreen.DETAILS && state.selectedItem?.imageUrl != null }
        editAndSave {
            waitFor("the item's picture in the editor") { shown("Remove picture") }
            click("Remove picture")
            // removeExistingImage records the removal, and the picture is gone from the editor
            // before the save.
            waitFor("the picture marked for removal") { state.removeExistingImage }
            rule.onNodeWithContentDescription("Picture").assertDoesNotExist()
        }
        assertNull(state.items.single().imageUrl)
    }

    @Test
    fun leavingAnEditedFormAsksToDiscard() {
        addItemTo("Stamps")
        field("Title").performTextInput("Inverted Jenny")
        // Back is pressed only once the typed title has marked the draft dirty.
        waitFor("the draft marked dirty") { state.itemDraftDirty }
        // Back goes through the activity's OnBackPressedDispatcher on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("the discard prompt") { shown("Discard changes?") }
        click("Keep editing")
        waitFor("the editor kept") { !shown("Discard changes?") }
        // Choosing Keep editing leaves the editor open on ADD_ITEM.
        assertEquals(AppScreen.ADD_ITEM, state.screen)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("the discard prompt") { shown("Discard changes?") }
        click("Discard")
        waitFor("the item list") { state.screen == AppScreen.ITEMS }
        // Discarding saves nothing, so the new collection stays empty.
        assertTrue(state.items.isEmpty())
    }
}
