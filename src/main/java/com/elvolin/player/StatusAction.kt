/*
 * When invoked, chooses one callback based on the entry's status string.
 */
package com.elvolin.player

internal class StatusAction(
    private val entry: OfflineEntry,
    private val play: (LibraryItem) -> Unit,
    private val pause: (String) -> Unit,
    private val id: String,
    private val resume: (String) -> Unit,
    private val retry: (OfflineEntry) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Statuses must match exactly and any other status does nothing, while Downloading and
        // Queued both pause.
        when (entry.status) {
            "Completed" -> play(entry.meta.item)
            "Downloading", "Queued" -> pause(id)
            "Paused" -> resume(id)
            "Failed" -> retry(entry)
        }
    }
}
