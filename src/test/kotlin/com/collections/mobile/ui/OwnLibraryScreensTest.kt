/*
 * Starts MainActivity on a phone-sized screen and works the own-library screens by tapping visible
 * texts. Results are checked in the activity's CollectionViewModel and, for episodes, in the
 * library file on disk. Three ordered rules wrap each test: the view-model factory reset, a seed
 * that writes a series or comics library into filesDir by test name, and the Compose rule that
 * launches the activity. That order means seeded data exists before the app first reads its
 * library. waitUntil is the one wait: it moves Compose's virtual clock, lets frames settle and
 * polls in real time.
 */
package com.collections.mobile.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.collections.mobile.FreshViewModelFactoryRule
import com.collections.mobile.MainActivity
import com.collections.mobile.data.CollectionFieldDefinition
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.LocalCollectionStore
import com.collections.mobile.data.NewCollectionDefinition
import com.collections.mobile.data.NewCollectionItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** HOME, the new-collection form, ITEMS, DETAILS and EPISODES, driven from MainActivity as a user taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OwnLibraryScreensTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactoryRule()

    /** The series test starts on a library that already holds a series with two episodes. */
    @get:Rule(order = 1)
    val seed = object : TestWatcher() {
        // starting runs before the inner Compose rule launches the activity; other test names get
        // no seed and start on an empty library.
        override fun starting(description: Description) {
            if (description.methodName.startsWith("series")) seedSeries()
            if (description.methodName.startsWith("comics")) seedComics()
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up through the activity on each use, so it is the same instance the screens show.
     */
    private val model get() = ViewModelProvider(rule.activity)[CollectionViewModel::class.java]

    /**
     * Counts nodes whether on screen or not, so drawer labels and rows scrolled out of view count
     * too.
     */
    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The view model works on IO threads: poll in wall-clock time, letting the main looper and frames run. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Each poll moves the virtual clock 32 ms, so animations and timed effects progress
            // while the real wait runs.
            rule.mainClock.advanceTimeBy(32)
            rule.waitForIdle()
            if (condition()) return
            // The timeout prints the whole semantics tree to show what was on screen.
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what in\n" + rule.onRoot().printToString())
            Thread.sleep(15)
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) = waitUntil(text) { exists(text, substring) }

    /** Taps the first node with this text that is on screen (the closed drawer holds some of the same labels). */
    private fun tap(text: String) {
        waitForText(text)
        val nodes = rule.onAllNodesWithText(text)
        // The closed drawer sits left of the screen, so its copies have a negative left edge. With
        // no copy on screen the index is -1 and the tap fails.
        nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0f }].performClick()
    }

    /** Past the splash to the library selection, then My collection. */
    private fun openMyCollection() {
        // Two seconds of virtual time pass the splash.
        rule.mainClock.advanceTimeBy(2_000)
        tap("Your own collections and items")
    }

    private fun back() {
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** A Movies collection with two items, added through the add-item screen. */
    private fun moviesWithTwoItems() {
        openMyCollection()
        // An empty library opens on onboarding.
        waitUntil("onboarding") { model.uiState.value.screen == AppScreen.ONBOARDING }
        // The collection is made through the view model on the main thread, which skips the form.
        rule.runOnIdle { model.saveNewCollection("Films", "Movies", emptyList()) }
        listOf("Alien", "Blade Runner").forEach { title ->
            tap("Add item")
            waitUntil("add item") { model.uiState.value.screen == AppScreen.ADD_ITEM && !model.uiState.value.isLoading }
            rule.onNodeWithText("Title").performTextInput(title)
            save()
            waitUntil(title) { model.uiState.value.screen == AppScreen.ITEMS && exists(title) }
        }
    }

    /**
     * hasClickAction picks the button among nodes whose text is exactly Save; the scroll brings it
     * into view first.
     */
    private fun save() = rule.onNode(hasText("Save") and hasClickAction()).performScrollTo().performClick()

    /**
     * The vertical position of the first node with the text, used to compare list order.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createCollectionsOnboardingThenHomeAndTheFourthIsRefused() {
        openMyCollection()
        waitForText("Welcome")
        rule.onNodeWithText("Name").performTextInput("Films")
        rule.onNodeWithText("Field name").performTextInput("Shelf")
        tap("Add field")
        waitForText("Shelf · 100 characters")
        tap("Create collection")
        waitUntil("items") { model.uiState.value.screen == AppScreen.ITEMS }
        // The field added during onboarding is stored on the collection.
        assertEquals(listOf("Shelf"), model.uiState.value.collectionDetails?.fields?.map(CollectionFieldDefinition::name))
        back()
        // The type left unchosen comes out as Movies; the list row shows type and count, not the
        // name.
        waitForText("Movies · 0 items")

        tap("Add collection")
        waitForText("New collection")
        rule.onNodeWithText("Name").performTextInput("Records")
        // The Music chip sets the second collection's type.
        tap("Music")
        tap("Create collection")
        waitUntil("second collection") { model.uiState.value.collections.size == 2 }
        // The third collection is made through the view model, which reaches the limit without the
        // form.
        rule.runOnIdle { model.saveNewCollection("Shelf two", "Books", emptyList()) }
        waitUntil("third collection") { model.uiState.value.collections.size == 3 }
        back()
        waitForText("Music · 0 items")
        tap("Books · 0 items")
        waitUntil("books opened") { model.uiState.value.screen == AppScreen.ITEMS && model.uiState.value.selectedCollection?.type == "Books" }
        back()
        tap("Add collection")
        // The trial keeps three collections, and the fourth attempt shows the limit instead of a
        // form.
        waitForText("allows up to 3 collections", substring = true)
        assertEquals(3, model.uiState.value.collections.size)
    }

    @Test
    fun itemListSearchSortFavouriteAndTheViewIsRemembered() {
        moviesWithTwoItems()
        // The default sort is newest first, so Blade Runner, added last, sits above Alien.
        waitUntil("newest first") { top("Blade Runner") < top("Alien") }
        tap("Sort: Newest")
        tap("Oldest")
        waitUntil("oldest first") { top("Alien") < top("Blade Runner") }
        // With oldest first, the first heart belongs to Alien.
        rule.onAllNodesWithText("♡")[0].performClick()
        waitUntil("favourite") { model.uiState.value.items.single { it.title == "Alien" }.isFavorite }
        // The favourites-only switch is the only toggleable node on the list.
        rule.onNode(isToggleable()).performClick()
        waitUntil("favourites only") { !exists("Blade Runner") }
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("No items match this view.")
        rule.onNode(hasSetTextAction()).performTextClearance()
        // The search finds ali inside Alien without regard to case.
        rule.onNode(hasSetTextAction()).performTextInput("ali")
        waitForText("Alien")
        back()
        tap("Movies · 2 items")
        // Reopening shows the sort, favourites filter and search text as they were left: ali is
        // still in the field and Blade Runner stays hidden.
        waitUntil("reopened") { model.uiState.value.items.size == 2 && exists("Sort: Oldest") }
        assertTrue(exists("ali") && exists("Alien") && !exists("Blade Runner"))
    }

    @Test
    fun itemDetailsNextPreviousEditAndDelete() {
        moviesWithTwoItems()
        tap("Blade Runner")
        waitUntil("details") { model.uiState.value.selectedItem?.title == "Blade Runner" }
        // Next follows the list order, newest first, so after Blade Runner comes Alien.
        tap("Next ›")
        waitUntil("next") { model.uiState.value.selectedItem?.title == "Alien" }
        tap("‹ Previous")
        waitUntil("previous") { model.uiState.value.selectedItem?.title == "Blade Runner" }
        tap("♡ Favorite")
        waitForText("♥ Favorite")
        tap("Edit")
        waitUntil("editor") { model.uiState.value.isEditing }
        // The Title field is found by its label among editable nodes; clearing it first makes the
        // input replace the title.
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Blade Runner 2049")
        save()
        waitUntil("edited") { model.uiState.value.screen == AppScreen.ITEMS && exists("Blade Runner 2049") }
        tap("Blade Runner 2049")
        tap("Delete item")
        // The first Delete opens a confirmation and the second confirms it.
        tap("Delete")
        waitUntil("deleted") { model.uiState.value.screen == AppScreen.ITEMS && model.uiState.value.items.map { it.title } == listOf("Alien") }
        // The summary counts the shown items against the total, followed by the type.
        waitForText("1 of 1 items · Movies")
    }

    @Test
    fun seriesShowsEpisodesAndMarksOneWatched() {
        openMyCollection()
        // The seeded collection Shows is listed by its type.
        tap("Series · 1 items")
        tap("Dark")
        waitForText("Episodes")
        tap("Episodes")
        waitForText("0 of 2 episodes watched")
        // This taps the second episode, Lies; the stored flags below confirm index 1 reaches it.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitForText("1 of 2 episodes watched")
        // Episode changes reach library.json in the background, so the file is polled until the
        // flags read false, true.
        waitUntil("saved") {
            val stored = JSONObject(File(libraryDir(), "library.json").readText()).getJSONObject("episodes")
            // The only key is the seeded collection id and item id joined by a slash.
            val episodes = stored.getJSONArray(stored.keys().next())
            (0 until episodes.length()).map { episodes.getJSONObject(it).getBoolean("isWatched") } == listOf(false, true)
        }
        // Playing is paid-only, so the tap shows the trial message.
        rule.onAllNodes(hasText("Play on Kodi", substring = true) and hasClickAction())[0].performClick()
        waitForText("Play on Kodi is available in the full paid version.")
    }

    @Test
    fun comicsMissingIssueMarkedBoughtThenAddedAsPlaceholder() {
        openMyCollection()
        tap("Comics · 2 items")
        tap("Missing issues")
        waitForText("Saga #2")
        // The wait below checks that this tap marked the one missing issue as bought.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitUntil("bought") { model.uiState.value.missingComicIssues.single().isBought }
        tap("Add")
        // The placeholder fills the gap, which makes three items and leaves no missing issue.
        waitForText("3 of 3 items · Comics")
        assertTrue(model.uiState.value.missingComicIssues.isEmpty())
        // Comics titles sort naturally; by year, one year's issues run from A to Z as on other lists.
        val sameYear = listOf("Saga 10", "Saga 9").map { CollectionItemSummary(it, it, "", 2012, "", 0.0, false, false, imageUrl = null) }
        // Natural order puts Saga 9 before Saga 10, where plain text order would put 10 first
        // because 1 sorts before 9.
        assertEquals(listOf("Saga 9", "Saga 10"), sortCollectionItems(sameYear, ItemSortOption.YEAR, naturalTitles = true).map { it.title })
    }

    /**
     * The folder the store creates under filesDir; seedSeries edits library.json inside it.
     */
    private fun libraryDir() = File(RuntimeEnvironment.getApplication().filesDir, "local-collection-library")

    private fun seedComics() {
        // A trial store on the app's own filesDir, the same files the app reads when the activity
        // starts.
        val store = LocalCollectionStore.createForTesting(RuntimeEnvironment.getApplication().filesDir, isTrial = true)
        val collection = store.createCollection(NewCollectionDefinition("Saga", "Comics"))
        listOf("1", "3").forEach { store.createItem(collection.id, NewCollectionItem("Saga", customValues = mapOf("Issue number" to it)), null) }
    }

    private fun seedSeries() {
        val store = LocalCollectionStore.createForTesting(RuntimeEnvironment.getApplication().filesDir, isTrial = true)
        val collection = store.createCollection(NewCollectionDefinition("Shows", "Series"))
        // Dark gets one season of two episodes; the episodes themselves are written into the file
        // below.
        val item = store.createItem(collection.id, NewCollectionItem("Dark", seasons = "1", totalEpisodes = "2"), null)
        val file = File(libraryDir(), "library.json")
        val library = JSONObject(file.readText())
        val episodes = JSONArray()
        listOf("Secrets", "Lies").forEachIndexed { index, title ->
            episodes.put(
                JSONObject().put("id", "e${index + 1}").put("seasonNumber", 1).put("episodeNumber", index + 1)
                    .put("title", title).put("runtimeMinutes", 50).put("rating", 8.5).put("isWatched", false),
            )
        }
        // Episodes are keyed by collection id and item id. Each starts unwatched, with ids e1 and
        // e2.
        library.put("episodes", JSONObject().put("${collection.id}/${item.id}", episodes))
        // The file is written after the store is done with it and before the activity starts, so
        // the app reads it on first load.
        file.writeText(library.toString())
    }
}
