/*
 * Callback passing a name string unchanged to the view model's saveSharingProfileName.
 */
package com.collections.mobile.ui

internal class SaveSharingProfileNameAction(
    private val viewModel: CollectionViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.saveSharingProfileName(name)
    }
}
