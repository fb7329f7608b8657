/*
 * Routes title lookups to one of two clients. search follows the provider currently in settings,
 * read on every call, and TVDB search ignores moviesOnly. getMetadata follows the provider
 * recorded on the result, so earlier results keep their source after the setting changes.
 */
package com.collections.mobile.data

class MovieLookupClient(private val settings: () -> MovieLookupSettings) {
    private val imdb = ImdbLookupClient()
    private val tvdb = TvdbLookupClient(settings, imdb)

    fun search(query: String, series: Boolean, moviesOnly: Boolean = false): List<ImdbSearchResult> =
        when (settings().provider) {
            MovieLookupProvider.IMDB -> imdb.search(query, series, moviesOnly)
            MovieLookupProvider.TVDB -> tvdb.search(query, series)
        }

    fun getMetadata(result: ImdbSearchResult, series: Boolean): ImdbTitleMetadata =
        if (result.provider == MovieLookupProvider.TVDB) {
            tvdb.getMetadata(result, series)
        } else {
            imdb.getMetadata(result, series)
        }
}
