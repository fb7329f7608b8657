/*
 * Supplies the Gcd settings as a function that reloads them on each call.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.GcdSettings
import com.collections.mobile.data.SettingsStore

internal fun gcdSettingsProviderFor(settingsStore: SettingsStore): () -> GcdSettings =
    settingsStore::loadGcdSettings
