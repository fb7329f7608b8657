/*
 * A selector function that returns an episode's seasonNumber, usable as a sort key.
 */
package com.collections.mobile.data

private object SeasonNumberSelector : (SeriesEpisode) -> Int {
    override fun invoke(episode: SeriesEpisode): Int = episode.seasonNumber
}
