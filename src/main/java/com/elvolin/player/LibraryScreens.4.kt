package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat

@Composable
private fun categoryButtonContent(
    label: String,
    count: Int,
    countWidth: Dp,
    isSelected: MutableState<Boolean>,
    scope: RowScope
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // When not selected, this still renders an empty 12.dp slot, so labels stay aligned
        // whether or not the marker shows.
        Text(
            text = "▶".takeIf { isSelected.value } ?: "",
            modifier = Modifier.width(12.dp),
            color = Color.Black,
            fontSize = if (tvLayout()) 16.sp else 12.sp,
        )
        // Only these three built-in names go through uiText. Any other label is shown exactly as
        // given.
        val labelText = if (label in setOf("All", "Favorites", "Recently played")) {
            uiText(label)
        } else label
        // The label takes whatever width is left after the marker and count, and is ellipsized to
        // one line.
        Text(
            text = labelText,
            modifier = Modifier.weight(1f),
            color = if (isSelected.value) Color.Black else MaterialTheme.colorScheme.onSurface,

            fontSize = if (tvLayout()) 16.sp else 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The count slot has a fixed width and is end-aligned, so counts line up in one right-hand
        // column across rows. Grouping follows the default locale, so 12345 shows as "12,345" in
        // English.
        Text(
            text = NumberFormat.getIntegerInstance().format(count),
            modifier = Modifier.width(countWidth),
            color = if (isSelected.value) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant,

            fontSize = if (tvLayout()) 16.sp else 12.sp,
            fontFamily = FontFamily.Monospace,
            // Tabular figures keep the counts aligned
            style = TextStyle(fontFeatureSettings = "tnum"),
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}
