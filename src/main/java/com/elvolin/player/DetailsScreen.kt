/*
 * Renders the details page for one library item, either a movie or a series: a poster, metadata, a
 * synopsis, play/resume/download actions and, for series, season tabs and an episode list. For
 * Xtream Codes sources, a keyed effect loads extra details on the IO dispatcher, and a retry
 * counter can restart that load. For series, the loaded episodes are handed to storeEpisodes,
 * while the list actually drawn comes from the episodes parameter, ordered and filtered by the
 * selected season. Download mode switches episode rows from playing to downloading. On TV, one
 * shared FocusRequester is attached to whichever control should take focus first.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * play receives the item to start, a start position in milliseconds, and the queue to play
 * through; movies pass an empty queue and series pass the ordered episode list.
 */
@Composable
fun DetailsScreen(
    item: LibraryItem,
    source: SourceProfile?,
    episodes: List<LibraryItem>,
    progress: List<WatchProgress>,
    favorites: Set<String>,
    tv: Boolean,
    back: () -> Unit,
    play: (LibraryItem, Long, List<LibraryItem>) -> Unit,
    storeEpisodes: (List<LibraryItem>) -> Unit,
    toggle: (LibraryItem) -> Unit,
    initialDownloadMode: Boolean = false,
    download: (List<LibraryItem>) -> Unit = {}
) {
    // Keyed on item.id and initialDownloadMode, so opening another item or changing the initial
    // flag resets the mode to that flag.
    val downloadModeState = remember(item.id, initialDownloadMode) { mutableStateOf(initialDownloadMode) }
    var downloadMode by downloadModeState
    var showFullPlot by remember(item.id) { mutableStateOf(false) }
    val detailsState = remember(item.id) { mutableStateOf(MediaDetails()) }
    var details by detailsState
    var busy by remember(item.id) { mutableStateOf(false) }
    var error by remember(item.id) { mutableStateOf("") }
    var retry by remember(item.id) { mutableIntStateOf(0) }
    // rememberSaveable keeps the chosen season across recreation; it starts empty until the
    // seasons effect below picks one.
    var season by rememberSaveable(item.id) { mutableStateOf("") }
    // Only one control holds this requester at a time: the movie Play button, the series Play
    // button outside download mode, or the selected season button in download mode.
    val requester = remember { FocusRequester() }
    val series = item.seriesId.isNotBlank()
    val configuration = LocalConfiguration.current

    // Runs again when the item changes or when retry is incremented by the Retry button.
    LaunchedEffect(item.id, retry) {
        // A null source or any other source type skips loading, so details keep their default
        // values and busy never turns on.
        if (source?.type != "Xtream Codes") return@LaunchedEffect
        busy = true
        error = ""
        try {
            if (series) {
                withContext(Dispatchers.IO) {
                    loadSeriesDetails(source, item)
                }.also {
                    // Both assignments run after withContext returns, back in the effect's own
                    // context rather than on the IO thread.
                    details = it.details
                    storeEpisodes(it.episodes)
                }
            } else {
                details = withContext(Dispatchers.IO) {
                    loadMovieDetails(source, item)
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or changing a key stops the load
            // without it being reported as an error.
            throw cause
        } catch (cause: Exception) {
            error = "Details unavailable. ${updateFailure(cause)}"
        } finally {
            // Clears busy on success, failure and cancellation alike, so the progress bar never
            // stays visible.
            busy = false
        }
    }

    // Recomputed only when the episodes list instance changes.
    val ordered = remember(episodes) {
        orderedEpisodes(episodes)
    }
    // An episode's category serves as its season label; an episode belongs to the selected season
    // only when its category equals that label exactly.
    val seasonEpisodes = remember(ordered, season) {
        ordered.filter { it.category == season }
    }
    // Season labels keep the order in which they first appear in the ordered list, and duplicates
    // are removed.
    val seasons = ordered.map { it.category }.distinct()
    val latest = latestEpisode(episodes, progress)
    LaunchedEffect(seasons) {
        // If the current season is not in the list (for example, the initial empty value), the
        // first season is chosen, or empty when there are none.
        if (seasons.none { it == season }) season = seasons.firstOrNull().orEmpty()
    }
    // On TV, move focus to the first actionable control once it is on screen.
    LaunchedEffect(item.id, tv, busy, latest?.id, seasons.isNotEmpty(), downloadMode) {
        // The && binds tighter than ||: focus is requested for every movie, or for a series that
        // either has a latest episode outside download mode or has any seasons.
        if (tv && (!series || !downloadMode && latest != null || seasons.isNotEmpty())) {
            // Waiting one frame lets the control carrying the requester get composed and attached
            // first, because requestFocus on an unattached requester throws.
            withFrameNanos { }
            requester.requestFocus()
        }
    }
    // Falls back to the first season during the frame before the effect above has corrected
    // season.
    val selectedSeason = seasons.find { it == season } ?: seasons.firstOrNull()
    Column(Modifier.fillMaxSize()) {
        // The exit callback is passed only while download mode is on; otherwise it is null.
        BrowseHeader(
            if (series) "Series" else "Movies",
            back,
            if (downloadMode) "Download mode" else "Details",
            downloadMode = if (downloadMode) {
                { downloadMode = false }
            } else null
        )
        Row(
            Modifier.weight(1f).padding(if (tv) 16.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (tv) 24.dp else 12.dp),
            verticalAlignment = Alignment.Top
        ) {
            var posterFocused by remember { mutableStateOf(false) }
            val artwork = details.artwork.ifBlank { item.artwork }
            // The width is the smaller of a fixed size and 23% of the screen width; for example, a
            // 600dp phone gives 138dp, which is below 150dp, so the poster is 138dp wide.
            Surface(
                Modifier
                    .onFocusChanged { posterFocused = it.hasFocus }
                    .width(
                        minOf(
                            if (tv) 190.dp else 150.dp,
                            (configuration.screenWidthDp * 0.23f).dp
                        )
                    )
                    .fillMaxHeight()
                    .then(mediaSelection({}, { toggle(item) })),
                shape = RoundedCornerShape(5.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = if (posterFocused) BorderStroke(3.dp, Color(0xFF15CDCA)) else null
            ) {
                // Uses the loaded artwork when it is non-blank, otherwise the item's own artwork,
                // and shows the app icon while loading or on error.
                AsyncImage(
                    artwork,
                    item.title,
                    Modifier.fillMaxSize(),
                    placeholder = painterResource(R.drawable.app_icon),
                    error = painterResource(R.drawable.app_icon),
                    contentScale = ContentScale.Fit
                )
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(key = "metadata") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Prefers the loaded rating over the item's own, and becomes null when
                        // both are blank, so no lone star is shown.
                        val rating = details.rating.ifBlank { item.rating }.takeIf { it.isNotBlank() }?.let { "★ $it" }
                        Text(
                            item.title + if (item.id in favorites) "  ♥" else "",
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // Blank fields are dropped before joining, so year "2020", genre "Drama"
                        // and rating "7.5" give "2020 · Drama · ★ 7.5".
                        val meta = listOf(details.year, details.genre, details.duration, rating.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
                        if (meta.isNotBlank()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (details.director.isNotBlank()) {
                            Text((if (series) "Director / creator" else "Director") + ": " + details.director)
                        }
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (error.isNotBlank()) {
                            HintText(error, color = MaterialTheme.colorScheme.error)
                            // Incrementing retry changes a key of the loading effect, which starts
                            // the load again.
                            NoticeAction("Retry details", { retry++ })
                        }
                        if (!series) Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FocusButton("Play", { play(item, 0, emptyList()) }, Modifier.focusRequester(requester), true)
                            FocusButton("Download", { download(listOf(item)) })
                            // Resume for a movie appears only when a saved position greater than
                            // zero exists for this item.
                            progress.find { it.itemId == item.id && it.positionMs > 0 }?.let { saved ->
                                FocusButton("Resume · ${playbackTime(saved.positionMs)}", { play(item, saved.positionMs, emptyList()) })
                            }
                        }
                        // The series Play/Resume row is hidden in download mode and when there are
                        // no episodes.
                        if (series && !downloadMode && ordered.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                FocusButton(
                                    "Play",
                                    { play(ordered.first(), 0, ordered) },
                                    Modifier.focusRequester(requester),
                                    true
                                )
                                latest?.let { next ->
                                    val saved = progress.find { it.itemId == next.id }?.positionMs ?: 0
                                    FocusButton(
                                        "Resume · ${playbackTime(saved)}",
                                        { play(next, saved, ordered) }
                                    )
                                }
                            }
                        }
                        if (details.plot.isNotBlank()) {
                            Text(uiText("Synopsis"), style = MaterialTheme.typography.titleMedium)
                            // Reset whenever the plot text changes; the text layout callback then
                            // sets it when four lines are not enough to show the whole plot.
                            var plotOverflows by remember(details.plot) { mutableStateOf(false) }
                            Text(
                                details.plot,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 4,
                                onTextLayout = { layout -> plotOverflows = layout.hasVisualOverflow }
                            )
                            if (plotOverflows) {
                                FocusButton("Read more", { showFullPlot = true }, iconOnEnd = true)
                            }
                        } else if (!busy && error.isBlank()) {
                            HintText("Description unavailable.")
                        }
                        if (series) {
                            if (seasons.isNotEmpty()) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    FocusButton(
                                        if (downloadMode) "Exit download mode" else "Download mode",
                                        { downloadMode = !downloadMode },
                                        selected = downloadMode
                                    )
                                    if (downloadMode) {
                                        FocusButton(
                                            "Download season",
                                            { download(episodes.filter { it.category == season }) },
                                            enabled = episodes.any { it.category == season }
                                        )
                                    }
                                }
                                Text(uiText("Seasons"), style = MaterialTheme.typography.titleMedium)
                                Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    seasons.forEach { label ->
                                        FocusButton(
                                            label,
                                            { season = label },
                                            Modifier.then(
                                                if (downloadMode && label == selectedSeason) {
                                                    Modifier.focusRequester(requester)
                                                } else Modifier
                                            ),
                                            season == label
                                        )
                                    }
                                }
                            } else if (!busy) {
                                HintText("No episodes available.")
                            }
                        }
                    }
                }
                // Rows are keyed by episode id, so ids must be unique within a season, because
                // LazyColumn rejects duplicate keys.
                if (series) itemsIndexed(
                    seasonEpisodes,
                    key = { _, episode -> episode.id }
                ) { index, episode ->
                    DetailsScreenItemContent(seasonEpisodes, index, downloadModeState, download, play, progress, ordered, toggle, tv, detailsState, item, favorites)
                }
            }
        }
    }
    // The dialog shows the full plot; its dismiss callback clears the flag that the Read more
    // button set.
    if (showFullPlot) {
        RemoteTextDialog(item.title, details.plot) { showFullPlot = false }
    }
}
