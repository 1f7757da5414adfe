/*
 * Fetches the programme guide by delegating straight to the library store.
 */
package com.elvolin.player

suspend fun loadGuide(store: LibraryStore): List<Programme> =
    store.loadGuide()
