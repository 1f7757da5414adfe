package com.elvolin.player

import android.view.KeyEvent

/**
 * Remembers a marked media key press so that its further events (repeats and
 * the release) are consumed. A new initial key-down clears the mark. Only a
 * key code and a key-down time are kept.
 */
object MediaPressGuard {
    private var key = -1
    private var downAt = -1L

    fun mark(keyCode: Int, downTime: Long) {
        key = keyCode
        this.downAt = downTime
    }

    fun consume(event: KeyEvent): Boolean {
        // A fresh key-down always clears the mark and is passed on.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            key = -1
            downAt = -1L
            return false
        }
        // The down time separates this press from later presses of the same key.
        if (event.keyCode == key && event.downTime == downAt) {
            if (event.action == KeyEvent.ACTION_UP) {
                key = -1
                downAt = -1L
            }
            return true
        }
        return false
    }
}
