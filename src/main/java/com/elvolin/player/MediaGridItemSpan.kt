/*
 * Adapts a per-item span function to the index-based form lazy grids call, reading items[index];
 * an index outside items throws IndexOutOfBoundsException.
 */
package com.elvolin.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaGridItemSpan(private val span: (LazyGridItemSpanScope, LibraryItem) -> GridItemSpan, private val items: List<LibraryItem>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
