/*
 * Suspending wrapper that fetches series details for item from source through SourceClient.
 */
package com.elvolin.player

internal suspend fun loadSeriesDetails(
    source: SourceProfile,
    item: LibraryItem,
): SeriesDetails = SourceClient.seriesDetails(source, item)
