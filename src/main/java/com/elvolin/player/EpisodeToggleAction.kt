/*
 * Zero-argument callback that passes its stored episode to toggle.
 */
package com.elvolin.player

internal class EpisodeToggleAction(
    private val toggle: (LibraryItem) -> Unit,
    private val episode: LibraryItem,
) : () -> Unit {
    override fun invoke() = toggle(episode)
}
