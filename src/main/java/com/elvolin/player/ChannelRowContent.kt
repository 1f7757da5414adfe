/*
 * Draws one channel row with artwork or a fallback icon, the title and, when the guide is enabled,
 * the programme airing now. The caller owns the focus, guide index and clock state objects, and
 * this composable reads their values directly, so a change to any of them redraws the row. Focus
 * turns both text lines white.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun ChannelRowContent(
    channel: LibraryItem,
    favorites: Set<String>,
    epgEnabled: Boolean,
    focused: MutableState<Boolean>,
    guideIndex: State<GuideIndex?>,
    now: MutableLongState,
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Coil loads the artwork only when it starts with "http", which also covers "https". Any
        // other value shows the bundled live TV icon at the same 28dp size.
        if (channel.artwork.startsWith("http")) {
            AsyncImage(channel.artwork, contentDescription = null, modifier = Modifier.size(28.dp))
        } else {
            Icon(painterResource(R.drawable.ic_live_tv), contentDescription = null, modifier = Modifier.size(28.dp))
        }
        // The weight lets the text column fill the width left after the icon and the spacing, so
        // long text is cut with an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            // A heart prefix marks channels whose id is in the favorites set.
            Text(
                (if (channel.id in favorites) "♥ " else "") + channel.title,
                color = if (focused.value) Color.White else MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp, lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
            // The current programme is the first schedule entry that has already started. For
            // entries starting at 1000 and 2000 with now at 1500, the one starting at 1000 is
            // chosen. The result is null when there is no guide index or no entry has started yet.
            val nowPlaying = guideIndex.value
                ?.schedule(channel, now.longValue)
                ?.firstOrNull { it.start <= now.longValue }
                ?.title
            if (epgEnabled) {
                // A null programme shows the placeholder text from uiText, so the second line is
                // never blank while the guide is enabled.
                Text(
                    nowPlaying ?: uiText("Program information unavailable"),
                    color = if (focused.value) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontStyle = FontStyle.Italic, softWrap = false,
                )
            }
        }
    }
}
