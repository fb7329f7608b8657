/*
 * Lists the two lookup providers, each with a display label.
 */
package com.collections.mobile.data

enum class MovieLookupProvider(val label: String) {
    IMDB("IMDb"),
    TVDB("TheTVDB")
}
