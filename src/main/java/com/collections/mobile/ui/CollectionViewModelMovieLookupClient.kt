/*
 * Passes the settings store's movie lookup settings through the view model.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.MovieLookupSettings
import com.collections.mobile.data.SettingsStore

internal fun CollectionViewModel.movieLookupSettings(store: SettingsStore): MovieLookupSettings =
    store.loadMovieLookupSettings()
