/*
 * Draws a clickable list row as a Surface whose fill, text colour and border follow its focus and
 * selected state. The caller's content is laid out in a padded, vertically centred Row.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// A full-width list row that highlights itself in turquoise while it holds focus, like FocusButton.
// A long press runs onLongPress, announced by onLongPressMessage when one is given. Rows that carry
// a description (a title on two lines) get a taller minimum height.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    description: Boolean = false,
    onLongPressMessage: String? = null,
    onLongPress: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Set from hasFocus, so the row also counts as focused while a child inside it holds focus.
    var focused by remember { mutableStateOf(false) }
    // heightIn sets only a minimum: 16 dp above controlHeight() for description rows, and longer
    // content can still grow the row. The long-press label goes through uiText. With no
    // onLongPress, combinedClickable gives the row no long-click action.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (description) controlHeight() + 16.dp else controlHeight())
            .onFocusChanged { focused = it.hasFocus }
            .combinedClickable(onClick = onClick, onLongClick = onLongPress, onLongClickLabel = onLongPressMessage?.let { uiText(it) }),
        shape = RoundedCornerShape(5.dp),
        color = when {
            // Focus is checked first, so a row that is both focused and selected shows the focus
            // colour and border, not Indigo.
            focused -> Color(0xFF005D60)
            selected -> Indigo
            else -> Color.Transparent
        },
        contentColor = if (focused || selected) Color.White else MaterialTheme.colorScheme.onSurface,
        border = if (focused) BorderStroke(3.dp, Color(0xFF15CDCA)) else null,
    ) {
        // Children are 8 dp apart, inside 10 dp side padding and 6 dp top and bottom padding.
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
