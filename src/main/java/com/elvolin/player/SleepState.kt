/*
 * Holds sleep fields as Compose state, so composables reading deadline or expired recompose when
 * either changes.
 */
package com.elvolin.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SleepState {
    var deadline by mutableLongStateOf(0L)
    var expired by mutableStateOf(false)
}
