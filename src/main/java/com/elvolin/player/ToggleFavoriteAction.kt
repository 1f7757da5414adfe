/*
 * Binds one channel to a favorite-toggle callback as a no-argument action.
 */
package com.elvolin.player

internal class ToggleFavoriteAction(
    private val toggleFavorite: (LibraryItem) -> Unit,
    private val channel: LibraryItem
) : () -> Unit {
    override fun invoke() {
        toggleFavorite(channel)
    }
}
