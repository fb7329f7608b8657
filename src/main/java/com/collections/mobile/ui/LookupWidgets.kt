package com.collections.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.collections.mobile.data.BookSearchResult
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.ui.theme.CollectionInk
import com.collections.mobile.ui.theme.CollectionLine
import com.collections.mobile.ui.theme.CollectionMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** A lookup result's poster, loaded through the movie lookup's downloader; [placeholder] shows until it is there. */
@Composable
internal fun RemoteImdbPoster(url: String, viewModel: CollectionViewModel, placeholder: String) =
    RemotePoster(url, placeholder) { viewModel.loadRemoteImage(it) }

@Composable
internal fun RemoteAlbumPoster(url: String, model: CollectionViewModel) =
    RemotePoster(url, "Album") { model.loadAlbumCoverImage(it) }

@Composable
internal fun RemotePoster(url: String, placeholder: String, load: suspend (String) -> ByteArray?) {
    val poster by produceState(RemotePosterState(isLoading = url.isNotBlank()), url) {
        value = RemotePosterState(bitmap = url.takeIf { it.isNotBlank() }?.let { load(it) }?.let(::decodePosterBitmap))
    }
    Box(
        Modifier.size(54.dp, 78.dp).clip(RoundedCornerShape(6.dp)).background(CollectionLine),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = poster.bitmap
        if (bitmap != null) {
            Image(bitmap, "$placeholder cover", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(if (poster.isLoading) "…" else placeholder, color = CollectionMuted, fontSize = 10.sp)
        }
    }
}

/** The catalogue a book result comes from. */
@Composable
internal fun BookBrandBadge(result: BookSearchResult) {
    Text(result.source, color = CollectionInk, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp))
}

/**
 * Loads the chosen book's details and hands the result on with them filled in. When they cannot be loaded, a
 * result from an ISBN lookup reports the barcode failure so the search by title can take over.
 */
internal fun bookResultClick(
    coroutineScope: CoroutineScope,
    onSelected: (BookSearchResult) -> Unit,
    isLoadingDetails: MutableState<Boolean>,
    status: MutableState<String?>,
    viewModel: CollectionViewModel,
    result: BookSearchResult,
    onBarcodeFailure: () -> Unit,
    isBarcodeLookup: MutableState<Boolean>,
): () -> Unit = {
    coroutineScope.launch {
        isLoadingDetails.value = true
        status.value = "Loading book details and cover…"
        try {
            val details = viewModel.loadBookMetadata(result)
            status.value = null
            onSelected(
                result.copy(
                    sourceUrl = details.sourceUrl, title = details.title, author = details.author, year = details.year,
                    description = details.description, subjects = details.subjects, publisher = details.publisher,
                    isbn = details.isbn, pages = details.pages, language = details.language,
                    coverUrl = details.imageUrl.ifBlank { result.imageUrl },
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (exception: Exception) {
            status.value = "Book details could not be loaded. Tap the result to try again."
            if (isBarcodeLookup.value) onBarcodeFailure()
        } finally {
            isLoadingDetails.value = false
        }
    }
}

internal fun isImdbLoadingDetails(isLoadingDetails: MutableState<Boolean>): Boolean = isLoadingDetails.value

/**
 * Chooses one movie or series result. The dialog behind [onSelected] loads its details (in its own scope,
 * through its view model), so a tap while they load for another result is ignored.
 */
internal class ImdbLookupDialogSelectAction(
    @Suppress("UNUSED_PARAMETER") coroutineScope: CoroutineScope,
    private val onSelected: (ImdbSearchResult) -> Unit,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String?>,
    @Suppress("UNUSED_PARAMETER") viewModel: CollectionViewModel,
    private val result: ImdbSearchResult,
    private val isSeries: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (isImdbLoadingDetails(isLoadingDetails)) return
        status.value = if (isSeries) "Loading series details and poster…" else "Loading details and poster…"
        onSelected(result)
    }
}

@Composable
internal fun ImdbLookupDialogResultContent(result: ImdbSearchResult, viewModel: CollectionViewModel, providerName: String) {
    Row(Modifier.padding(12.dp)) {
        RemoteImdbPoster(result.imageUrl, viewModel, "Poster")
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(result.title, color = CollectionInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                listOf(result.year.takeIf { it > 0 }?.toString().orEmpty(), result.mediaType).filter { it.isNotBlank() }.joinToString(" · "),
                color = CollectionMuted, fontSize = 12.sp,
            )
            if (result.stars.isNotBlank()) Text(result.stars, color = CollectionInk, fontSize = 12.sp, maxLines = 2)
            Text(providerName, color = CollectionMuted, fontSize = 11.sp)
        }
    }
}
