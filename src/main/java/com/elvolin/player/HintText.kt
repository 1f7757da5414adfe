/*
 * Shows hint text in italic at normal weight, sized for the layout: 14 sp with an 18 sp line
 * height on a TV layout, otherwise 11 sp with 15 sp. Text past maxLines is ellipsized, and by
 * default there is no line limit.
 */
package com.elvolin.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun HintText(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines: Int = Int.MAX_VALUE) {
    val tvLayout = tvLayout()
    Text(uiText(text), modifier, color, fontSize = if (tvLayout) 14.sp else 11.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Normal, lineHeight = if (tvLayout) 18.sp else 15.sp, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}
