package com.elvolin.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun ColumnScope.ProgrammeDetails(programme: Programme, nowState: MutableLongState) {
    // Anything whose start is at or before now shows NOW; later starts show UP NEXT.
    Text(uiText(if (programme.start <= nowState.longValue) "NOW" else "UP NEXT"), color = MaterialTheme.colorScheme.primary)
    Text(programme.title, style = MaterialTheme.typography.titleMedium)
    // Uses the default locale and time zone, e.g. "Mon 20:30 – Mon 21:00".
    val formatter = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
    Text("${formatter.format(Date(programme.start))} – ${formatter.format(Date(programme.stop))}")
    if (programme.description.isNotBlank()) Text(programme.description)
}
