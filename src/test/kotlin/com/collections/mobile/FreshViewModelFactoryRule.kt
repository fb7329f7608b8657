/*
 * Before each test, sets the private static _instance field of AndroidViewModelFactory to null by
 * reflection, so the next factory lookup builds a new factory for the current Application.
 */
package com.collections.mobile

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * AndroidViewModelFactory keeps the first Application in a static, and Robolectric reuses library statics across
 * tests: without this, a later test's view model gets an earlier test's Application. Outermost rule.
 */
class FreshViewModelFactoryRule : ExternalResource() {
    override fun before() {
        // A static field needs no receiver, so set takes null as its first argument and writes
        // null into the shared field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
