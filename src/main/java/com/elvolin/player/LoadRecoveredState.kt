/*
 * Delegates to the store's source recovery and returns whatever it yields.
 */
package com.elvolin.player

internal suspend fun loadRecoveredState(store: LibraryStore) = store.recoverSources()
