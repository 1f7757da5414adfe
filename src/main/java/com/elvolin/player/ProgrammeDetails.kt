/*
 * Renders a programme's details as column text in two forms. The extension composable shows a NOW
 * or UP NEXT label, the title, the start and stop times and the description. The class's invoke
 * draws a compact 12sp line of times plus title, then the description. Both treat a programme as
 * started when its start is at or before the shared now value.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ColumnScope.ProgrammeDetails(programme: Programme, nowState: MutableLongState) {
    // A programme whose start equals now already counts as NOW.
    Text(uiText(if (programme.start <= nowState.longValue) "NOW" else "UP NEXT"), color = MaterialTheme.colorScheme.primary)
    Text(programme.title, style = MaterialTheme.typography.titleMedium)
    // Weekday and 24-hour time in the device's default locale.
    val formatter = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
    Text("${formatter.format(Date(programme.start))} – ${formatter.format(Date(programme.stop))}")
    // A blank description adds no line at all.
    if (programme.description.isNotBlank()) Text(programme.description)
}

internal class ProgrammeDetails(
    private val format: SimpleDateFormat,
    private val programme: Programme,
    private val now: MutableLongState,
) {
    @Composable
    fun ColumnScope.invoke() {
        Text(
            "${format.format(Date(programme.start))} – ${format.format(Date(programme.stop))}  " +
                programme.title,
            color = if (LocalReadFocused.current) Color.White else if (programme.start <= now.longValue) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontSize = 12.sp,
        )
        if (programme.description.isNotBlank()) {
            Text(
                programme.description,
                color = if (LocalReadFocused.current) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
