/*
 * Draws a compact text button for a notice action that restyles itself while focused, so focus
 * navigation shows which action is selected. The tvLayout() result picks its minimum height, and a
 * remembered focus flag drives its fill, border and text colors.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NoticeAction(label: String, click: () -> Unit, modifier: Modifier = Modifier) {
    // Updated by onFocusChanged below; a change triggers recomposition, which swaps the colors.
    var focused by remember { mutableStateOf(false) }
    val tv = tvLayout()
    // A minimum only: heightIn lets larger content grow past 36.dp or 48.dp.
    val height = if (tv) 36.dp else 48.dp
    // While focused, the fill and the 2.dp border share one color and the text turns black;
    // otherwise the button is transparent, has no border and uses the theme's onSurface text. The
    // label passes through uiText before display.
    TextButton(onClick = click, modifier = modifier.heightIn(min = height).onFocusChanged { focused = it.hasFocus }, shape = RoundedCornerShape(5.dp), colors = ButtonDefaults.textButtonColors(containerColor = if (focused) Color(0xFF15CDCA) else Color.Transparent, contentColor = if (focused) Color.Black else MaterialTheme.colorScheme.onSurface), border = if (focused) BorderStroke(2.dp, Color(0xFF15CDCA)) else null, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text(uiText(label), fontSize = 12.sp) }
}
