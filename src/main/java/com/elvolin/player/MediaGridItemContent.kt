/*
 * Draws one library tile as a fixed-ratio box whose children stack back to front in the order they
 * are declared. The bottom layer is the artwork loaded with Coil, or a section icon when there is
 * no URL. Above it come a translucent overlay while focused, a star rating at top left, a heart
 * for favorites at top right, and the title along the bottom. All inputs are fixed at
 * construction, and invoke reads them during composition. Because focused is a MutableState,
 * changing it recomposes the tile.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * The tv flag turns off the image crossfade and enlarges the rating text; favorites holds item ids
 * matched against item.id.
 */
internal class MediaGridItemContent(
    private val item: LibraryItem,
    private val tv: Boolean,
    private val favorites: Set<String>,
    private val focused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Live TV tiles are landscape 16:9 and all others are portrait 2:3, so a 120dp-wide cell
        // is 67.5dp tall for Live TV and 180dp tall otherwise.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (item.section == "Live TV") 16f / 9f else 2f / 3f)
        ) {
                        // The check is a case-sensitive prefix match, so a blank string or any
                        // other scheme falls through to the section icon.
                        val hasArtwork = item.artwork.startsWith("https://") || item.artwork.startsWith("http://")
                        if (hasArtwork) {
                            // The placeholder and error images are both the app icon, so a slow or
                            // failing URL still shows something in the cell.
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(item.artwork)
                                    .crossfade(!tv)
                                    .placeholder(R.drawable.app_icon)
                                    .error(R.drawable.app_icon)
                                    .build(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                // Live TV logos are fitted instead of cropped.
                                contentScale = if (item.section == "Live TV") ContentScale.Fit else ContentScale.Crop
                            )
                        } else {
                            // No artwork: the section icon as placeholder.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // Live TV and Movies have their own icons; every other section,
                                // Series included, gets the generic library icon.
                                Icon(
                                    painterResource(
                                        when (item.section) {
                                            "Live TV" -> R.drawable.ic_live_tv
                                            "Movies" -> R.drawable.ic_movie
                                            else -> R.drawable.ic_video_library
                                        }
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        // This is declared after the image, so it tints the artwork but stays
                        // beneath the badges and title; reading focused.value here ties
                        // recomposition to focus changes.
                        if (focused.value) Box(Modifier.fillMaxSize().background(Color(0xFF15CDCA).copy(alpha = 0.16f)))
                        // The badge needs a Movies or Series item with a blank parentSeriesId and
                        // a non-blank rating; Live TV never shows it.
                        val hasRating = item.section in listOf("Movies", "Series") && item.parentSeriesId.isBlank() && item.rating.isNotBlank()
            if (hasRating) {
                // Only the text before the first slash is kept, so "7.5/10" shows as "★ 7.5", and
                // a rating without a slash is shown whole.
                val value = "★ " + item.rating.substringBefore('/')
                Text(
                    value,
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                                    .background(Color.Black.copy(alpha = .8f), RoundedCornerShape(5.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp)
                                    .semantics {
                                        // Accessibility services read the full rating string, such
                                        // as "7.5/10", rather than the star glyph text.
                                        contentDescription = item.rating
                                    },
                                color = Color.White, fontSize = if (tv) 14.sp else 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                        // The black drop shadow gives the white heart contrast against light
                        // artwork.
                        if (item.id in favorites) Text(
                            "♥",
                            Modifier.align(Alignment.TopEnd).padding(6.dp),
                            color = Color.White,
                            fontSize = 18.sp,
                            style = TextStyle(shadow = Shadow(color = Color.Black, offset = Offset(1f, 2f), blurRadius = 6f))
                        )
                // The title is declared last so it paints over everything else; it wraps to two
                // lines, then ellipsizes, and uses the same shadow as the heart.
                Text(
                    item.title,
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(6.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(shadow = Shadow(color = Color.Black, offset = Offset(1f, 2f), blurRadius = 6f))
                )
            }
    }
}
