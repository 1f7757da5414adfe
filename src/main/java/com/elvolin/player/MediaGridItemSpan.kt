package com.elvolin.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Lets a span function written per item work on grid indices by looking up items[index]. The index
 * must be inside items.
 */
class MediaGridItemSpan(private val span: Function2<LazyGridItemSpanScope, LibraryItem, GridItemSpan>, private val items: List<LibraryItem>) : Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span.invoke(p1, items[p2])
}
