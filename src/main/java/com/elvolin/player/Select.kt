package com.elvolin.player

import androidx.compose.runtime.MutableState

// Selecting the channel already playing opens it full screen; another channel plays in the preview.
internal fun select(selected: MutableState<LibraryItem?>, fullScreen: MutableState<Boolean>, error: MutableState<String>, channel: LibraryItem) {
    if (selected.value?.id == channel.id) {
        fullScreen.value = true
    } else {
        error.value = ""
        selected.value = channel
    }
}
