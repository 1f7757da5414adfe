/*
 * Runs one suspending update check, always passing true to checkUpdates.
 */
package com.elvolin.player

suspend fun checkForUpdates(updates: AppUpdates) {
    updates.checkUpdates(true)
}
