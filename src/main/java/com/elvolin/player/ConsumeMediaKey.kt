/*
 * Returns MediaPressGuard.consume's result for the underlying Android key event.
 */
package com.elvolin.player

import androidx.compose.ui.input.key.KeyEvent

internal fun KeyEvent.consumeMediaKey(): Boolean = MediaPressGuard.consume(nativeKeyEvent)
