/*
 * Switches TV input to keyboard mode, waits a frame, then picks a focus target from the current
 * page and session readiness. It picks either the settings entry or a home control chosen from
 * lastHomeControl.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

// On TV, waits one frame and restores focus to the last home control or the settings entry.
@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun focusAfterFrame(
    tvLeanback: Boolean,
    inputModeManager: InputModeManager,
    page: MutableState<String>,
    session: LibrarySession,
    sections: List<String>,
    homeFocus: List<FocusRequester>,
    homeReturn: FocusRequester,
    lastHomeControl: MutableState<String>,
    settingsEntryFocus: FocusRequester,
) {
    // On non-TV devices, neither the input mode nor focus is changed.
    if (!tvLeanback) return
    inputModeManager.requestInputMode(InputMode.Keyboard)
    when {
        // Off Home, or on Home before the session is ready, only the listed pages refocus the
        // settings entry; any other page leaves focus alone.
        page.value != "Home" || !session.ready -> if (page.value in listOf(
                "Add playlist", "Playlists", "Guide", "Connection check", "Playback preferences", "Subtitles",
                "Storage", "Appearance", "Language", "About", "Stream test", "Stability test",
            )
        ) {
            withFrameNanos {}
            // runCatching keeps a requester that is not yet attached from throwing out of this
            // coroutine.
            runCatching { settingsEntryFocus.requestFocus() }
        }

        else -> {
            withFrameNanos {}
            runCatching {
                // homeFocus must line up index for index with sections; for example, the third
                // section name focuses homeFocus[2], and a missing index just fails inside
                // runCatching.
                if (lastHomeControl.value in sections) {
                    homeFocus[sections.indexOf(lastHomeControl.value)].requestFocus()
                } else {
                    homeReturn.requestFocus()
                }
            }
        }
    }
}
