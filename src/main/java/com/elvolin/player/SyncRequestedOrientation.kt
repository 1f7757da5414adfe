package com.elvolin.player

import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState

// Any selected mode locks the activity to landscape; no mode releases the lock.
internal fun syncRequestedOrientation(activity: MainActivity, mode: MutableState<String?>) {
    // UNSPECIFIED hands orientation back to the system instead of forcing portrait.
    activity.requestedOrientation = if (mode.value == null) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } else {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
