/*
 * When the owning disposable effect ends, clears the view model's item-draft dirty flag.
 */
package com.collections.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ItemDraftDirtyReset(private val viewModel: CollectionViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.updateItemDraftDirty(false)
    }
}
