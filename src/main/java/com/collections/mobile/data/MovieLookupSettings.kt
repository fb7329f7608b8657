/*
 * Holds the lookup provider choice and its credentials; withDefaultApiKey substitutes the given
 * key only when the stored one is blank.
 */
package com.collections.mobile.data

data class MovieLookupSettings(
    val provider: MovieLookupProvider = MovieLookupProvider.IMDB,
    val apiKey: String = "",
    val subscriberPin: String = ""
) {
    fun withDefaultApiKey(defaultApiKey: String): MovieLookupSettings =
        copy(apiKey = apiKey.ifBlank { defaultApiKey })
}
