/*
 * Callback handing movie lookup settings unchanged to the view model's saveMovieLookupSettings,
 * returning nothing.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.MovieLookupSettings

internal class SaveMovieLookupSettingsAction(
    private val viewModel: CollectionViewModel
) : (MovieLookupSettings) -> Unit {
    override fun invoke(settings: MovieLookupSettings) {
        viewModel.saveMovieLookupSettings(settings)
    }
}
