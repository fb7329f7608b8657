/*
 * Renders one album search result: a bold single-line title above a row that holds the remote
 * poster, a weighted text column and an empty rounded surface filled with a brand colour. The
 * class is built with a result and the view model and drawn by invoking it inside composition. The
 * model is only handed on to RemoteAlbumPoster; every text comes from the result.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.collections.mobile.data.AlbumSearchResult
import com.collections.mobile.ui.theme.brandColor
import com.collections.mobile.ui.theme.CollectionInk as collectionInk
import com.collections.mobile.ui.theme.CollectionMuted as collectionMuted

internal class AlbumResultContent(
    private val result: AlbumSearchResult,
    private val model: CollectionViewModel
) {
    /**
     * As an operator invoke, callers draw it with AlbumResultContent(result, model)() from a
     * composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
            Text(
                result.title,
                color = collectionInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                RemoteAlbumPoster(result.imageUrl, model)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column all the width left after the poster, spacers and
                // trailing surface, so long artist text ellipsizes here instead of pushing the
                // surface out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        result.artist,
                        color = collectionInk,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // The year is kept only when above zero, and blank parts are filtered so the
                    // separator appears only between two real parts: 1997 and "Album" give "1997 ·
                    // Album", 0 and "Album" give "Album", and 0 with a blank type gives an empty
                    // line.
                    Text(
                        listOf(result.year.takeIf { value -> value > 0 }?.toString().orEmpty(), result.releaseType)
                            .filter { value -> value.isNotBlank() }
                            .joinToString(" · "),
                        color = collectionMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The spacer sits inside the check so that no gap is left when there is no
                    // disambiguation.
                    if (result.disambiguation.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            result.disambiguation,
                            color = collectionMuted,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                Surface(shape = RoundedCornerShape(5.dp), color = brandColor(0xFFBAE4E0)) { }
            }
        }
    }
}
