/*
 * Callback that passes the given appearance settings straight to the view model's saveAppearance.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.AppearanceSettings

internal class SaveAppearanceAction(
    private val viewModel: CollectionViewModel
) : (AppearanceSettings) -> Unit {
    override fun invoke(settings: AppearanceSettings) {
        viewModel.saveAppearance(settings)
    }
}
