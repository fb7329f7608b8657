/*
 * Pins the rules of SiteUpdates, using the app_name string as the product in APK file names.
 * compare orders dotted versions number by number. latest picks the newest link of one edition
 * from trusted hrefs. validate accepts only a newer build of the same package, signer, edition and
 * channel, and reports each refusal in the IllegalArgumentException message.
 */
package com.velneria.updates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.collections.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteUpdatesTest {
    private val product = ApplicationProvider.getApplicationContext<Context>().getString(R.string.app_name)
    private val installed = UpdateIdentity("com.collections.mobile", "1.9", 19, setOf("ab12"), "trial", "release")
    /**
     * The candidate differs from installed only in version and code, so each refusal below changes
     * one further field.
     */
    private val candidate = installed.copy(version = "1.10", code = 20)

    @Test
    fun comparesDottedVersionsByNumber() {
        assertTrue(SiteUpdates.compare("1.10", "1.9") > 0)
        assertTrue(SiteUpdates.compare("1.2", "1.2.1") < 0)
        // As asserted, 1.2 equals 1.2.0 yet is below 1.2.1, and a non-numeric part such as -beta
        // is refused.
        assertEquals(0, SiteUpdates.compare("1.2.0", "1.2"))
        assertThrows(IllegalArgumentException::class.java) { SiteUpdates.compare("1.2-beta", "1.2") }
    }

    @Test
    fun latestPicksTheNewestTrustedLinkOfTheEdition() {
        val html = """
            <a href="/apps/$product-1.9.0-trial.apk">1.9.0</a>
            <a href='https://updates-site.example/apps/$product-1.10.0-trial.apk'>1.10.0</a>
            <a href="/apps/$product-1.12.0-full.apk">full</a>
            <a href="https://mirror.example/apps/$product-2.0.0-trial.apk">mirror</a>
            <a href="http://www.updates-site.example/apps/$product-3.0.0-trial.apk">plain http</a>
        """
        // Among the trial links, 1.9.0 is older and the mirror and plain-http links are passed
        // over, so 1.10.0 wins over 2.0.0 and 3.0.0.
        assertEquals(
            UpdateLink("1.10.0", "https://updates-site.example/apps/$product-1.10.0-trial.apk"),
            SiteUpdates.latest(html, product, "trial", "release")
        )
        assertEquals("1.12.0", SiteUpdates.latest(html, product, "full", "release")?.version)
    }

    @Test
    fun validateRefusesAnythingButANewerBuildOfThisApp() {
        SiteUpdates.validate(installed, candidate, "1.10", "trial", "release")
        fun refusal(other: UpdateIdentity) = assertThrows(IllegalArgumentException::class.java) {
            SiteUpdates.validate(installed, other, other.version, "trial", "release")
        }.message
        assertEquals("The download is for another app.", refusal(candidate.copy(packageName = "com.example.other")))
        assertEquals("This package is not a newer compatible update.", refusal(candidate.copy(version = "1.8", code = 18)))
        // The version 1.10 is newer, but a code equal to the installed 19 is still refused.
        assertEquals("This package is not a newer compatible update.", refusal(candidate.copy(code = 19)))
        assertTrue(refusal(candidate.copy(certificates = setOf("cd34")))!!.startsWith("The update signing identity does not match."))
        assertEquals("The download is for another edition or channel.", refusal(candidate.copy(edition = "full")))
    }
}
