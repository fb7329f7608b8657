/*
 * Forwards a no-argument invocation to showKodiSettings, exactly as ShowKodiSettingsAction does.
 */
package com.collections.mobile.ui

internal class ShowKodiSettingsAltAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showKodiSettings()
    }
}
