/*
 * Draws one episode row with a cropped 16:9 thumbnail beside the title, adding a heart for
 * favorites and, when saved progress exists, a resume time and a progress bar.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun EpisodeRow(
    episode: LibraryItem,
    tv: Boolean,
    details: MutableState<MediaDetails>,
    item: LibraryItem,
    index: Int,
    favorites: Set<String>,
    progress: List<WatchProgress>,
) {
    Row(
        modifier = Modifier.padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Artwork is chosen in this order: the episode's own, then the loaded details' artwork,
        // then the parent item's. Null and blank values both count as missing.
        val art = episode.artwork.orEmpty().ifBlank {
            details.value.artwork.orEmpty().ifBlank { item.artwork }
        }
        // On TV the thumbnail is a fixed 120 dp wide. Otherwise it is 80 dp on screens narrower
        // than 700 dp and 96 dp on wider ones, so a 411 dp screen gets 80 dp.
        val thumbWidth = if (tv) {
            120f
        } else {
            val screenWidth = LocalConfiguration.current.screenWidthDp
            if (screenWidth < 700) 80f else 96f
        }
        AsyncImage(
            model = art,
            contentDescription = null,
            modifier = Modifier.width(thumbWidth.dp).aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // index is zero-based, so the first episode is numbered 1.
            Text(
                episodeDisplayTitle(episode, item.title, index + 1) +
                    if (episode.id in favorites) " ♥" else "",
            )
            // Only the first entry for this episode with a positive duration counts, which keeps
            // ProgressFraction from dividing by zero.
            progress.find { it.itemId == episode.id && it.durationMs > 0 }?.let { saved ->
                Text(
                    uiText("Resume · " + playbackTime(saved.positionMs)),
                    style = MaterialTheme.typography.bodySmall,
                )
                LinearProgressIndicator(
                    progress = remember(saved) { ProgressFraction(saved) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
