/*
 * Sizes the layout from the screen width in dp, with larger limits on TV layouts.
 */
package com.elvolin.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 30% of the width, clamped to 120..234 (320 on TV). For example, width 1000 gives 300, capped to
 * 234.
 */
internal fun categoryWidthDp(width: Int, tv: Boolean) =
    (width * 0.30f).toInt().coerceAtMost(if (tv) 320 else 234).coerceAtLeast(120)

@Composable
internal fun controlHeight(): Dp = if (tvLayout()) 52.dp else 48.dp

@Composable
internal fun headerControlSize(): Dp = if (tvLayout()) 56.dp else 48.dp

internal fun settingsColumns(width: Int, tv: Boolean) = when {
    width >= 900 -> 4
    tv && width >= 680 -> 4
    width >= 600 -> 3
    else -> 2
}
