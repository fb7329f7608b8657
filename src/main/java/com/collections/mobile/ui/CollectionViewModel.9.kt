package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.AlbumMetadata
import com.collections.mobile.data.AlbumSearchResult
import com.collections.mobile.data.BookLookupClient
import com.collections.mobile.data.BookMetadata
import com.collections.mobile.data.BookSearchResult
import com.collections.mobile.data.ComicLookupClient
import com.collections.mobile.data.DvdBarcodeLookupClient
import com.collections.mobile.data.DvdBarcodeSearchResult
import com.collections.mobile.data.ImdbLookupClient
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.data.ImdbTitleMetadata
import com.collections.mobile.data.MovieLookupClient
import com.collections.mobile.data.MusicAlbumLookupClient
import com.collections.mobile.data.PreparedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CollectionRepository(application)
    private val imdbLookupClient = ImdbLookupClient()
    /**
     * Local matches for movie searches come from the IMDb client's catalog, with optional vendors
     * turned off.
     */
    private val movieLookupClient = MovieLookupClient(
        context = application,
        localSearch = { query, isSeries, mediaNibble ->
            imdbLookupClient.searchLocalCatalog(query, isSeries, mediaNibble)
        },
        disableOptionalVendors = true
    )
    private val dvdBarcodeLookupClient = DvdBarcodeLookupClient()
    private val musicAlbumLookupClient = MusicAlbumLookupClient()
    private val bookLookupClient = BookLookupClient(application)
    private val comicLookupClient = ComicLookupClient()

    private var templateSeedJob: Job? = null
    private var imageJob: Job? = null

    private val _uiState = MutableStateFlow(CollectionUiState())
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    fun selectImage(uri: Uri) {
        // An earlier image load still in flight is cancelled first, so imageJob only ever tracks
        // the latest selection.
        imageJob?.cancel()
        _uiState.update { it.copy(isBusy = true) }
        imageJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    prepareSelectedImage(this@CollectionViewModel, uri)
                }
            }.onSuccess { prepared ->
                _uiState.update {
                    // Only a local pick clears imageRemoved; a remote pick leaves that flag as it
                    // was.
                    it.copy(
                        isBusy = false,
                        imageRemoved = false,
                        selectedImage = prepared
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        selectedImage = null,
                        errorMessage = error.message ?: "The selected image could not be prepared."
                    )
                }
            }
        }
    }

    fun selectRemoteImage(url: String) {
        prepareRemoteImage(url) { imageUrl ->
            imdbLookupClient.downloadImage(imageUrl)
        }
    }

    fun selectComicImage(url: String) {
        prepareRemoteImage(url) { imageUrl ->
            comicLookupClient.downloadImage(imageUrl)
        }
    }

    private fun prepareRemoteImage(
        url: String,
        downloader: (String) -> ByteArray
    ) {
        // A blank URL returns before any state change, so isBusy and the current selection stay as
        // they were.
        if (url.isBlank()) return
        // Any image load still in flight is cancelled first, so a local and a remote selection
        // never both stay tracked.
        imageJob?.cancel()
        _uiState.update { it.copy(isBusy = true) }
        imageJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val imageBytes = downloader(url)
                    // An empty download counts as missing artwork; the require failure's message
                    // becomes the errorMessage below.
                    require(imageBytes.isNotEmpty()) {
                        "Cover artwork was not found."
                    }
                    prepareEncodedImage(
                        context = this@CollectionViewModel,
                        sourceUri = null,
                        dataUrl = null,
                        mimeType = "image/jpeg",
                        imageBytes = imageBytes
                    )
                }
            }.onSuccess { prepared ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        selectedImage = prepared
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Cover artwork could not be downloaded."
                    )
                }
            }
        }
    }

    suspend fun searchImdb(
        query: String,
        isSeries: Boolean,
        moviesOnly: Boolean = false
    ): List<ImdbSearchResult> {
        // Lookup errors are not caught here and reach the caller.
        return withContext(Dispatchers.IO) {
            movieLookupClient.search(query, isSeries, moviesOnly)
        }
    }

    fun getMovieLookupProviderName(): String {
        // The label comes from the current UI state snapshot, not from movieLookupClient.
        return _uiState.value.movieLookupSettings.provider.label
    }

    suspend fun searchDvdByBarcode(barcode: String): DvdBarcodeSearchResult {
        return withContext(Dispatchers.IO) {
            dvdBarcodeLookupClient.search(barcode)
        }
    }

    suspend fun loadImdbMetadata(result: ImdbSearchResult, isSeries: Boolean): ImdbTitleMetadata {
        return withContext(Dispatchers.IO) {
            movieLookupClient.getMetadata(result, isSeries)
        }
    }

    suspend fun searchAlbums(title: String, artist: String): List<AlbumSearchResult> {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.search(title, artist)
        }
    }

    suspend fun searchAlbumsByBarcode(barcode: String): List<AlbumSearchResult> {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.searchByBarcode(barcode)
        }
    }

    suspend fun loadAlbumMetadata(result: AlbumSearchResult): AlbumMetadata {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.getMetadata(result)
        }
    }

    suspend fun searchBooks(
        title: String,
        author: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null
    ): List<BookSearchResult> {
        // Unlike the other lookups, this call is not switched to Dispatchers.IO here, and
        // onResults may be called before the final list returns.
        return bookLookupClient.search(title = title, author = author, onResults = onResults)
    }

    suspend fun searchBookByIsbn(
        isbn: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null
    ): List<BookSearchResult> {
        // Also not switched to Dispatchers.IO here; it runs on the caller's dispatcher.
        return bookLookupClient.searchByIsbn(isbn = isbn, onResults = onResults)
    }

    suspend fun loadBookMetadata(result: BookSearchResult): BookMetadata {
        return withContext(Dispatchers.IO) {
            bookLookupClient.getMetadata(result)
        }
    }
}
