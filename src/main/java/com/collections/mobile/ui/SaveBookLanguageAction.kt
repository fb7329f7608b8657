/*
 * Callback passing a language string unchanged to the view model's saveBookLanguage.
 */
package com.collections.mobile.ui

internal class SaveBookLanguageAction(
    private val viewModel: CollectionViewModel
) : (String) -> Unit {
    override fun invoke(language: String) {
        viewModel.saveBookLanguage(language)
    }
}
