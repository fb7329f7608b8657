/*
 * A selector function that returns an episode's episodeNumber, usable as a sort key.
 */
package com.collections.mobile.data

private object EpisodeNumberSelector : (SeriesEpisode) -> Int {
    override fun invoke(episode: SeriesEpisode): Int = episode.episodeNumber
}
