/*
 * Callback passing database settings to the view model's startKodiImport and returning the string
 * it produces.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiDatabaseSettings

internal class StartKodiImportAction(
    private val viewModel: CollectionViewModel
) : (KodiDatabaseSettings) -> String {
    override fun invoke(settings: KodiDatabaseSettings): String = viewModel.startKodiImport(settings)
}
