/*
 * Renders one offline download as a row. On the left are the title and status text, with an
 * optional progress bar and error line. On the right are two buttons whose labels and focus target
 * follow the entry's status string. DownloadRow holds either a heading or an entry for the list,
 * and DownloadRowSurfaceContent draws the entry case as a callable object. The primary button's
 * action is remembered per entry and callback set, and the secondary's per entry only. The shared
 * FocusRequester goes to the primary button unless the status is unrecognized, in which case it
 * goes to the secondary.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row in the downloads list: a heading or an offline entry.
internal data class DownloadRow(
    val heading: String = "",
    val entry: OfflineEntry? = null,
)

/**
 * The caller owns the focused, section and delete states. This class reads focused and section and
 * hands delete on to DeleteAction.
 */
internal class DownloadRowSurfaceContent(
    private val tv: Boolean,
    private val entry: OfflineEntry,
    private val play: (LibraryItem) -> Unit,
    private val pause: (String) -> Unit,
    private val id: String,
    private val resume: (String) -> Unit,
    private val retry: (OfflineEntry) -> Unit,
    private val requester: FocusRequester,
    private val section: MutableState<String>,
    private val focused: MutableState<Boolean>,
    private val delete: MutableState<OfflineEntry?>,
) {

    @Composable
    operator fun invoke() {
        val item = entry.meta.item
        Row(
            modifier = Modifier.padding(if (tv) 12.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = when {
                        // In the Series section the title goes through episodeDisplayTitle with
                        // the stored series title. Every other section shows the plain item title.
                        section.value == "Series" -> episodeDisplayTitle(item, entry.meta.seriesTitle)
                        else -> item.title
                    },
                    fontSize = (if (tv) 16 else 14).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                HintText(
                    text = downloadStatusText(entry),
                    color = if (focused.value) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The progress bar appears only for queued, downloading or paused entries, so
                // Completed and Failed rows show none.
                if (entry.status in listOf("Downloading", "Queued", "Paused")) {
                    // Keyed on entry, so the same fraction object is reused across recompositions
                    // until the entry value changes.
                    val progressFraction = remember(entry) {
                        DownloadProgressFraction(
                            entry = entry,
                        )
                    }
                    LinearProgressIndicator(
                        progress = progressFraction,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (entry.error.isNotBlank()) {
                    HintText(
                        text = entry.error,
                        color = if (focused.value) Color.White else MaterialTheme.colorScheme.error,
                        maxLines = 2,
                    )
                }
            }
            // Any status outside the five listed ones falls to "Checking…", and that label also
            // decides below where the initial focus goes.
            val primary = when (entry.status) {
                "Completed" -> "Play"
                "Downloading" -> "Pause"
                "Queued" -> "Pause"
                "Paused" -> "Resume"
                "Failed" -> "Retry"
                else -> "Checking…"
            }
            val primaryAction = remember(
                entry,
                play,
                pause,
                id,
                resume,
                retry,
            ) {
                StatusAction(
                    entry = entry,
                    play = play,
                    pause = pause,
                    id = id,
                    resume = resume,
                    retry = retry,
                )
            }
            // The requester and the selected flag apply only when there is a real action, so the
            // placeholder button neither takes focus nor shows as selected.
            FocusButton(
                primary,
                primaryAction,
                modifier = if (primary != "Checking…") Modifier.focusRequester(requester) else Modifier,
                selected = primary != "Checking…",
            )
            // Every status except Completed labels this button Cancel, but both labels share the
            // same DeleteAction.
            val secondary = when (entry.status) {
                "Completed" -> "Delete"
                else -> "Cancel"
            }
            val secondaryAction = remember(entry) {
                DeleteAction(
                    entry = entry,
                    delete = delete,
                )
            }
            // While the status is unknown the secondary button takes the initial focus instead.
            FocusButton(
                secondary,
                secondaryAction,
                modifier = if (primary == "Checking…") Modifier.focusRequester(requester) else Modifier,
            )
        }
    }
}
