/*
 * Launches MainActivity under Robolectric and drives the whole Compose app by its visible labels,
 * as a user taps. Every test first passes the splash to the library selection, then waits for
 * texts with awaitText. That wait polls in real time, because the app's work runs on background
 * threads while Compose's clock is virtual. Back presses go through the activity's
 * OnBackPressedDispatcher. One test first writes a received collection to disk, built by a second
 * LocalCollectionStore and exported as a share zip, then opens it through the Other collections
 * screens.
 */
package com.collections.mobile.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.collections.mobile.FreshViewModelFactoryRule
import com.collections.mobile.MainActivity
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionTransferProtocol
import com.collections.mobile.data.LocalCollectionStore
import com.collections.mobile.data.LocalNotesStore
import com.collections.mobile.data.NewCollectionDefinition
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.SharingProfile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionsAppTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The factory rule is outermost. It runs before the Compose rule launches the activity and
     * creates its view model, and it ends after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactoryRule()).around(compose)

    // The drawer's entries stay composed while it is closed, so a label may stand twice: take the one on screen.
    private fun text(value: String): SemanticsNodeInteraction {
        // The unmerged tree reaches texts inside merged buttons and rows.
        val nodes = compose.onAllNodesWithText(value, useUnmergedTree = true)
        val count = nodes.fetchSemanticsNodes().size
        // If no copy is displayed, this falls back to a single-node lookup. That lookup throws
        // when no node or several nodes match, or when the node is not on screen, and callers rely
        // on that throw.
        return (0 until count).map { nodes[it] }.firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess }
            ?: compose.onNodeWithText(value, useUnmergedTree = true).also { it.assertIsDisplayed() }
    }

    // Polls on wall-clock time, since the work runs on Dispatchers.IO and compose's clock is virtual.
    private fun awaitText(value: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            // Any failure from text counts as not yet shown.
            if (runCatching { text(value) }.isSuccess) return
            check(System.currentTimeMillis() < deadline) { "\"$value\" never appeared" }
            Thread.sleep(50)
        }
    }

    private fun pastSplash() {
        text("CollectHive")
        // Two seconds of virtual time carry the app past the splash that shows its name.
        compose.mainClock.advanceTimeBy(2_000)
        awaitText("Choose which collections to open.")
    }

    /**
     * Sent through the dispatcher on the UI thread, the same route a system back press takes.
     */
    private fun back() = compose.runOnUiThread { (compose.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsWithTheSplashThenTheLibraryAndTheDrawerNavigates() {
        pastSplash()
        text("☰").performClick()
        text("Tools").performClick()
        awaitText("Statistics")
        back()
        awaitText("Choose which collections to open.")
        text("☰").performClick()
        text("Settings").performClick()
        awaitText("Appearance")
        // The screen's own back arrow, not the system back.
        text("←").performClick()
        awaitText("Choose which collections to open.")
    }

    @Test
    fun myNotesAreSavedOnLeavingAndShownAgain() {
        pastSplash()
        text("☰").performClick()
        text("My notes").performClick()
        awaitText("Saved on this device when you leave. Available offline.")
        compose.waitForIdle()
        // The notes field is the only editable node on that screen.
        compose.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("Lend Dune to Sam")
        // Done leaves the notes screen, and leaving saves the notes.
        text("Done").performClick()
        awaitText("Choose which collections to open.")
        assertEquals("Lend Dune to Sam", LocalNotesStore(compose.activity.filesDir).load())
        text("☰").performClick()
        text("My notes").performClick()
        awaitText("Lend Dune to Sam")
    }

    @Test
    fun otherCollectionsOpenAReceivedCollectionAndItsItem() {
        val context = compose.activity
        // A separate library in cacheDir, apart from the app's own, builds the collection to be
        // shared.
        val own = LocalCollectionStore.createForTesting(File(context.cacheDir, "other-phone"), isTrial = true)
        val films = own.createCollection(NewCollectionDefinition("Sam's films", "Movies"))
        own.createItem(films.id, NewCollectionItem("Alien", year = "1979", description = "In space no one can hear you scream."), null)
        val share = File(context.cacheDir, "share.zip")
        share.outputStream().use {
            // Exports that collection as a share zip under the sender profile Sam; the
            // two-argument callback is ignored.
            own.exportRequestedShare(listOf(CollectionShareRequest(films.id)), context.cacheDir, it, SharingProfile("Sam"), "Sam's films") { _, _ -> }
        }
        // The zip is saved with its SHA-256 in the received-collections folder under filesDir,
        // before any screen is opened.
        ReceivedCollectionStore(File(context.filesDir, "received-collections"))
            .save(share, "Sam's films", CollectionTransferProtocol.sha256(share))

        pastSplash()
        text("Other collections").performClick()
        awaitText("Sam's films")
        text("Sam's films").performClick()
        awaitText("Alien")
        text("Alien").performClick()
        awaitText("In space no one can hear you scream.")
        back()
        awaitText("Alien")
        // Each back press climbs one level: details, item list, received collections, library
        // selection.
        back()
        awaitText("Sam's films")
        back()
        awaitText("Choose which collections to open.")
    }
}
