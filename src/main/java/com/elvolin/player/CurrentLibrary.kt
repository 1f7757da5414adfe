package com.elvolin.player

// The library state the session holds now.
internal fun currentLibrary(library: LibrarySession): LibraryState = library.library
