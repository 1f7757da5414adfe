package com.elvolin.player

internal fun filterActiveProgrammes(
    library: LibrarySession,
    activeSource: SourceProfile?
): List<Programme> {
    val allProgrammes = MainActivity.library(library).programmes
    // Without an active source profile, only programmes of the "legacy" source are shown.
    val activeSourceId = activeSource?.id ?: "legacy"
    // Exact id match, so a source with no programmes yields an empty list.
    return allProgrammes.filter { it.sourceId == activeSourceId }
}
