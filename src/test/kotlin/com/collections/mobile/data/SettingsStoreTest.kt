/*
 * Checks that SettingsStore and CollectionListViewStore persist through the Android context:
 * values saved by one instance are read back by a new one. Loading normalises what was saved. It
 * lower-cases the book language, trims the API key, clamps text sizes and raises a negative number
 * to 0. Unknown or unset values fall back to defaults.
 */
package com.collections.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsSurviveANewStore() {
        val appearance = AppearanceSettings(AndroidFontChoice.SERIF, 20, 30, 22, 12, CollectionListViewMode.QUICK)
        SettingsStore(context).apply {
            saveAppearance(appearance)
            saveBookLanguage("ENG")
            // The API key is saved with surrounding spaces, to check that it is trimmed.
            saveMovieLookupSettings(MovieLookupSettings(MovieLookupProvider.TVDB, " key-1 ", "1234"))
            saveStorageMode(StorageMode.LOCAL)
            save(ServerSettings("nas.local", 8080))
        }
        val store = SettingsStore(context)
        assertEquals(appearance, store.loadAppearance())
        // The language was saved as ENG and comes back in lower case.
        assertEquals("eng", store.loadBookLanguage())
        assertEquals(MovieLookupSettings(MovieLookupProvider.TVDB, "key-1", "1234"), store.loadMovieLookupSettings())
        assertEquals(StorageMode.LOCAL, store.loadStorageMode())
        assertEquals(ServerSettings("nas.local", 8080), store.load())
    }

    @Test
    fun sizesAreClampedAndUnknownValuesFallBack() {
        val store = SettingsStore(context)
        store.saveAppearance(AppearanceSettings(bodySize = 99, titleSize = 1))
        store.saveBookLanguage("xx")
        // A bodySize of 99 comes back as 24 and a titleSize of 1 comes back as 20, so 24 is the
        // upper limit for body text and 20 the lower limit for titles.
        assertEquals(24 to 20, store.loadAppearance().let { it.bodySize to it.titleSize })
        // An unknown language code falls back to dut.
        assertEquals("dut", store.loadBookLanguage())
        // No storage mode was saved in this test, so REMOTE is the default.
        assertEquals(StorageMode.REMOTE, store.loadStorageMode())
    }

    @Test
    fun theListViewIsRememberedPerCollection() {
        // The four arguments form the key; the keys for c1 and c2 differ only in the collection
        // id.
        val key = CollectionListViewStore.key("LOCAL", "ignored", 0, "c1")
        CollectionListViewStore(context).save(key, CollectionListViewState("dune", "AZ", "Drama", true, 12, -5, "Sci-Fi"))
        val views = CollectionListViewStore(context)
        // The sixth value, saved as -5, loads as 0; every other field round-trips unchanged.
        assertEquals(CollectionListViewState("dune", "AZ", "Drama", true, 12, 0, "Sci-Fi"), views.load(key))
        // A key that was never saved loads the default CollectionListViewState.
        assertEquals(CollectionListViewState(), views.load(CollectionListViewStore.key("LOCAL", "", 0, "c2")))
    }
}
