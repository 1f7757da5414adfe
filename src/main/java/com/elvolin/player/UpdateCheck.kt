/*
 * Runs an update check only when the library session is ready and the app is in the foreground.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal suspend fun checkForUpdates(appUpdates: AppUpdates, session: LibrarySession, foreground: MutableState<Boolean>) { if (MainActivity.isLibraryReady(session) && MainActivity.isForeground(foreground)) appUpdates.checkUpdates() }
