package com.collections.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.collections.mobile.data.SeriesEpisode

/** EPISODES: the selected series' episodes by season, each with its watched mark and Play on Kodi. */
@Composable
internal fun EpisodesScreen(state: CollectionUiState, padding: PaddingValues, model: CollectionViewModel) {
    val seasons = remember(state.episodes) { state.episodes.groupBy { it.seasonNumber }.toSortedMap() }
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(state.selectedItem?.title.orEmpty(), fontSize = state.appearance.titleSize.sp, fontWeight = FontWeight.Bold)
            if (state.episodesLoaded) {
                Text(
                    "${state.episodes.count { it.isWatched }} of ${state.episodes.size} episodes watched",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (state.isLoading && !state.episodesLoaded) item(content = linearProgressItem)
        state.error?.let { message ->
            item {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry, content = retryButtonLabel)
            }
        }
        if (state.episodesLoaded && state.episodes.isEmpty()) item { Text("No episodes.") }
        seasons.forEach { (season, episodes) ->
            item(key = "season:$season") {
                Text(if (season > 0) "Season $season" else "Specials", fontSize = state.appearance.headerSize.sp, fontWeight = FontWeight.Bold)
            }
            items(episodes, key = { it.id }) { episode -> EpisodeRow(episode, state, model) }
        }
    }
}

@Composable
private fun EpisodeRow(episode: SeriesEpisode, state: CollectionUiState, model: CollectionViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (episode.imageUrl != null) ItemPicture(rememberItemImage(model, episode.imageUrl), Modifier.size(64.dp))
        Column(Modifier.weight(1f)) {
            Text("%dx%02d · %s".format(episode.seasonNumber, episode.episodeNumber, episode.title), fontWeight = FontWeight.SemiBold)
            val line = listOfNotNull(
                episode.airDate.takeIf(String::isNotBlank),
                if (episode.runtimeMinutes > 0) "${episode.runtimeMinutes} min" else null,
                if (episode.rating > 0) "★ ${episode.rating}" else null,
            ).joinToString(" · ")
            if (line.isNotEmpty()) Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant)
            state.kodiSettings.players.forEach { player ->
                TextButton(onClick = { model.playEpisodeOnKodi(episode, player.id) }, enabled = !state.isSendingToKodi) {
                    Text("Play on Kodi · ${player.name}")
                }
            }
        }
        Checkbox(episode.isWatched, { model.setEpisodeWatched(episode, it) })
    }
}
