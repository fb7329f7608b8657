/*
 * Supplies the book language setting as a function that reads the store on each call.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.SettingsStore

internal fun bookLanguageProviderFor(settingsStore: SettingsStore): () -> String =
    settingsStore::loadBookLanguage
