/*
 * Two-argument callback that passes the database settings and the player list to the view model's
 * saveKodiSettings and returns whatever string that call produces.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiDatabaseSettings
import com.collections.mobile.data.KodiRemotePlayer

internal class SaveKodiSettingsAction(
    private val viewModel: CollectionViewModel
) : (KodiDatabaseSettings, List<KodiRemotePlayer>) -> String {
    override fun invoke(settings: KodiDatabaseSettings, players: List<KodiRemotePlayer>): String =
        viewModel.saveKodiSettings(settings, players)
}
