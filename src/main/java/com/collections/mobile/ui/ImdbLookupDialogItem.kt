/*
 * Renders one lookup result as a clickable white card with a thin outlined border. The card picks
 * its result by index, builds a remembered select action bound to that result, and draws the
 * result's details inside. Clicks are disabled whenever isImdbLoadingDetails reports the shared
 * loading flag as set. The same isLoadingDetails and status holders are handed to the action.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.ui.theme.CollectionLine as collectionLine

import kotlinx.coroutines.CoroutineScope

internal class ImdbLookupDialogItem(
    private val items: List<ImdbSearchResult>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CollectionViewModel,
    private val isSeries: Boolean,
    private val onSelected: (ImdbSearchResult) -> Unit,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val providerName: String
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val result = items[index]
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
        val enabled = !isImdbLoadingDetails(isLoadingDetails)
        // The action is cached across recompositions for the same result and settings.
        // isLoadingDetails and status are not remember keys, so a different holder passed later
        // would not replace the one the cached action already captured.
        val action = remember(coroutineScope, viewModel, result, isSeries, onSelected) {
            ImdbLookupDialogSelectAction(
                coroutineScope = coroutineScope,
                onSelected = onSelected,
                isLoadingDetails = isLoadingDetails,
                status = status,
                viewModel = viewModel,
                result = result,
                isSeries = isSeries
            )
        }
        Surface(
            modifier = modifier.clickable(
                enabled = enabled,
                onClick = action
            ),
            color = Color.White,
            border = BorderStroke(1.dp, collectionLine)
        ) {
            ImdbLookupDialogResultContent(
                result = result,
                viewModel = viewModel,
                providerName = providerName
            )
        }
    }
}
