/*
 * Saves library state, writing only viewing state when viewingOnly is true.
 */
package com.elvolin.player

suspend fun updateLibraryAction(viewingOnly: Boolean, store: LibraryStore, next: LibraryState) {
    if (viewingOnly) store.saveViewingState(next) else store.save(next)
}
