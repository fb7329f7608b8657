/*
 * Callback passing username and password to saveSettings and returning the string it yields.
 */
package com.collections.mobile.ui

internal class SaveSettingsAction(
    private val viewModel: CollectionViewModel
) : (String, String) -> String {
    override fun invoke(username: String, password: String): String = viewModel.saveSettings(username, password)
}
