package com.collections.mobile

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts MainActivity as a launcher would (create, start, resume) under Robolectric,
 * with the web stand-ins running, waits past the brand splash and prints the text of the screen it shows.
 * Not a test of its own: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactoryRule()).around(compose)

    @Test
    fun start() {
        startWebStandIns(compose.activity.getString(R.string.app_name))
        // useUnmergedTree prints every node separately instead of merged semantics, so nested
        // texts each appear.
        println(compose.onRoot(useUnmergedTree = true).printToString())
        // The compose main clock is virtual, so advancing it 2,000 ms runs delays and animations
        // without real waiting. waitForIdle then lets recomposition settle before the second
        // print.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
