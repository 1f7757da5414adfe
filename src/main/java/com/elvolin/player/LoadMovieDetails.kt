/*
 * Suspending wrapper that fetches movie details for item from source through SourceClient.
 */
package com.elvolin.player

internal suspend fun loadMovieDetails(
    source: SourceProfile,
    item: LibraryItem,
): MediaDetails = SourceClient.movieDetails(source, item)
