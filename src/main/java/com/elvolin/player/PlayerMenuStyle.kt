/*
 * Supplies a flag for compact player controls and picks a drawable icon for a menu or control
 * label. The icon lookup matches the displayed English label text, so renaming or translating a
 * label silently drops its icon.
 */
package com.elvolin.player

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A static composition local recomposes its whole subtree when the provided value changes; it
 * defaults to false, meaning full controls.
 */
val LocalCompactPlayerControls: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Branches are tried in order and the first match wins. Most compare exactly, but a few match by
 * prefix: any label starting with "Aspect ratio" or "Download" gets that icon, which is why
 * "Downloads" matches that branch early. A label with no match returns null.
 */
fun playerControlIcon(label: String): Int? = when {
    label == "Play" || label == "Replay" -> R.drawable.ic_play
    label == "Pause" -> R.drawable.ic_pause
    label == "‹ Previous" -> R.drawable.ic_previous
    label == "Next ›" -> R.drawable.ic_next
    label == "Audio" -> R.drawable.ic_audio
    label == "Subtitles" || label == "Embedded" || label == "Online" -> R.drawable.ic_subtitles
    label == "Manage subtitles" || label == "Subtitle settings" -> R.drawable.ic_tune
    label == "Sleep timer" -> R.drawable.ic_timer
    label.startsWith("Aspect ratio") -> R.drawable.ic_aspect
    label == "TV" -> R.drawable.ic_live_tv
    label == "Phone / Tablet" -> R.drawable.ic_phone
    label == "Copy" -> R.drawable.ic_copy
    label == "Add playlist" -> R.drawable.ic_add
    label == "Current playlist" || label == "Playlists" -> R.drawable.ic_video_library
    label.startsWith("Download") || label == "Downloads" -> R.drawable.ic_download
    label == "Guide" -> R.drawable.ic_live_tv
    label in listOf("Connection check", "Check for updates", "Checking for updates…") ->
        R.drawable.ic_refresh
    label == "Language" || label == "Appearance" || label == "Playback preferences" ->
        R.drawable.ic_tune
    label == "Storage" -> R.drawable.ic_download
    label == "About" -> R.drawable.ic_person
    label in listOf("Provider order", "Title A–Z", "Title Z–A", "Recently added") ->
        R.drawable.ic_sort
    else -> null
}
