/*
 * Holds one title search hit; provider, providerId and description default to IMDB and empty
 * strings.
 */
package com.collections.mobile.data

data class ImdbSearchResult(
    val id: String,
    val title: String,
    val year: Int,
    val mediaType: String,
    val stars: String,
    val imageUrl: String,
    val provider: MovieLookupProvider = MovieLookupProvider.IMDB,
    val providerId: String = "",
    val description: String = "",
)
