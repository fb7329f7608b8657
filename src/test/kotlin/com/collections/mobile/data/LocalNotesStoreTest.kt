/*
 * Checks that LocalNotesStore keeps notes on disk under the app's files directory, and that
 * loading an unreadable notes file fails instead of returning text. Every assertion builds a fresh
 * store over the same directory, so only what was written to disk can carry a value from one call
 * to the next.
 */
package com.collections.mobile.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalNotesStoreTest {
    private val directory = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "notes")

    @Test
    fun notesSurviveANewStore() {
        // A directory with no saved notes loads as the empty string, not as an error.
        assertEquals("", LocalNotesStore(directory).load())
        LocalNotesStore(directory).save("Buy issue #12\nLend Dune to Sam")
        assertEquals("Buy issue #12\nLend Dune to Sam", LocalNotesStore(directory).load())
    }

    @Test
    fun invalidUtf8FailsTheLoad() {
        directory.mkdirs()
        // Writes these raw bytes straight into the notes file, bypassing save, so that load has to
        // decode them itself.
        File(directory, "my-notes.txt").writeBytes(byteArrayOf(0x41, 0xC3.toByte(), 0x28))
        assertThrows(Exception::class.java) { LocalNotesStore(directory).load() }
    }
}
