/*
 * Runs AppUpdater end to end under Robolectric against UpdateSiteStandIn, started with the app's
 * name as the product. After check(), the test idles the main looper every 50 ms while busy holds,
 * for at most 20 seconds. It then expects the read-failure message and no install offer.
 */
package com.velneria.updates

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.collections.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updatesite.UpdateSiteStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @Test
    fun checkFindsTheNewerVersionOnTheUpdateSite() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        UpdateSiteStandIn.start(context.getString(R.string.app_name))
        val updater = AppUpdater(context)
        updater.check()
        val deadline = System.currentTimeMillis() + 20_000
        // The deadline bounds the wait if busy never clears, so the assertions run on whatever
        // state was reached by then.
        while (updater.busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The installed app is 1.0; 1.10.0 is the newest trusted trial APK. Robolectric reads no identity
        // from a downloaded APK, so the update is found and downloaded but not offered for install.
        assertEquals("Version 1.10.0 was downloaded but could not be read as an app package.", updater.message)
        assertFalse(updater.ready)
    }
}
