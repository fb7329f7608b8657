/*
 * Callback that hands the selected comic lookup provider to the view model's
 * saveComicLookupProvider, returning nothing.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ComicLookupProvider

internal class SaveComicLookupProviderAction(
    private val viewModel: CollectionViewModel
) : (ComicLookupProvider) -> Unit {
    override fun invoke(provider: ComicLookupProvider) {
        viewModel.saveComicLookupProvider(provider)
    }
}
