/*
 * Draws one book search result as a tappable card in a lazy list, choosing the row by index from
 * the captured list. The click handler comes from bookResultClick. It receives the same
 * MutableState holders for loading, status and barcode mode on every row, so any change it makes
 * to them reaches all rows and the screen that owns them. While isLoadingDetails is true, every
 * card's click is disabled, which blocks further selections until the flag is cleared. The card
 * shows a poster, the title, an optional author, a year and edition line, an optional publisher
 * and a badge.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.collections.mobile.data.BookSearchResult
import com.collections.mobile.ui.theme.brandColor
import com.collections.mobile.ui.theme.CollectionInk as collectionInk
import com.collections.mobile.ui.theme.CollectionLine as collectionLine
import com.collections.mobile.ui.theme.CollectionMuted as collectionMuted

import kotlinx.coroutines.CoroutineScope

class BookLookupItemContent(
    private val items: List<BookSearchResult>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CollectionViewModel,
    private val onSelected: (BookSearchResult) -> Unit,
    private val onBarcodeFailure: () -> Unit,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val isBarcodeLookup: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val result = items[index]
        // The handler is rebuilt only when one of these keys changes. The three MutableState
        // holders are not keys because they are fixed fields of this instance, so a remembered
        // handler still points at the same holders.
        val onClick = remember(coroutineScope, viewModel, result, onSelected, onBarcodeFailure) {
            bookResultClick(
                coroutineScope = coroutineScope,
                onSelected = onSelected,
                isLoadingDetails = isLoadingDetails,
                status = status,
                viewModel = viewModel,
                result = result,
                onBarcodeFailure = onBarcodeFailure,
                isBarcodeLookup = isBarcodeLookup
            )
        }
        // Clipping comes before clickable so the press feedback follows the rounded corners
        // instead of the square bounds.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    enabled = !isLoadingDetails.value,
                    onClick = onClick
                ),
            color = Color.White,
            border = BorderStroke(1.dp, collectionLine)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                RemoteImdbPoster(result.imageUrl, viewModel, "Book")
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1f gives the text column the width left after the poster and spacer, so
                // long titles wrap instead of pushing the row wider.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = result.title,
                        color = collectionInk,
                        fontSize = 15.sp,
                        lineHeight = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A blank author skips both the spacer and the text, so no empty gap appears
                    // under the title.
                    if (result.author.isNotBlank()) {
                        Spacer(modifier = Modifier.height(5.dp))
                        Text(
                            text = result.author,
                            color = collectionInk,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    // The count is used as given: 1 gives "1 edition", 0 gives "0 editions", 3
                    // gives "3 editions".
                    val editionText = if (result.editionCount == 1) {
                        "1 edition"
                    } else {
                        "${result.editionCount} editions"
                    }
                    // A year of zero or less becomes an empty string and is filtered out. For
                    // example, year 1999 with 3 editions gives "1999 · 3 editions", while year 0
                    // gives just "3 editions". The edition text is never blank, so this line
                    // always shows something.
                    Text(
                        text = listOf((result.year.takeIf { it > 0 })?.toString().orEmpty(), editionText)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = collectionMuted,
                        fontSize = 12.sp
                    )
                    // As with the author, a blank publisher drops its spacer too.
                    if (result.publisher.isNotBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = result.publisher,
                            color = collectionMuted,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Spacer(modifier = Modifier.height(9.dp))
                    Surface(
                        shape = RoundedCornerShape(5.dp),
                        color = brandColor(0xFFDCEAF8)
                    ) {
                        // The badge receives the whole result and is drawn on the tinted rounded
                        // surface above.
                        BookBrandBadge(result)
                    }
                }
            }
        }
    }
}
