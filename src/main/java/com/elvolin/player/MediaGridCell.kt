/*
 * Draws one cell of a media grid as a bordered Surface over MediaGridItemContent. It turns the
 * open and favorite gestures from mediaSelection into play and a favorite toggle. Each composed
 * cell registers its FocusRequester in the shared itemFocus map under the item id, and lastItem
 * keeps the id of the last opened item.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One instance serves every cell of the grid; invoke reads items at the grid index it is given.
 */
internal class MediaGridCell(
  private val items: List<LibraryItem>,
  private val itemFocus: MutableMap<String, FocusRequester>,
  private val lastItem: MutableState<String?>,
  private val play: (LibraryItem) -> Unit,
  private val allItems: List<LibraryItem>,
  private val favoriteOnly: Boolean,
  private val favorites: Set<String>,
  private val toggleFavorite: (LibraryItem) -> Unit,
  private val removedTarget: MutableState<String?>,
  private val favoriteTarget: MutableState<String?>,
  private val tv: Boolean,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    // Set from hasFocus or isFocused, so a focused child inside the cell also thickens the border.
    val hasFocus = remember { mutableStateOf(false) }
    // Keyed by id, so a reused grid slot gets a fresh requester for its new item.
    val requester = remember(item.id) { FocusRequester() }
    // Registers the requester under the item's id while this item is composed. The dispose removes
    // it when the item leaves the grid or its id changes, so itemFocus holds only composed items.
    DisposableEffect(item.id) {
      itemFocus[item.id] = requester
      onDispose { itemFocus.remove(item.id) }
    }
    val focusModifier = Modifier
      .fillMaxWidth()
      .focusRequester(requester)
      .focusProperties { canFocus = true }
      .onFocusChanged { hasFocus.value = it.hasFocus || it.isFocused }
    // The id is stored before play runs.
    val openItem = {
      lastItem.value = item.id
      play(item)
    }
    // removedTarget is cleared first. In the favorites-only view favoriteTarget always gets the
    // id. Elsewhere an item that is already a favorite sets it to null. Example: favoriteOnly
    // false and the item in favorites gives null, then toggleFavorite runs.
    val toggle = {
      removedTarget.value = null
      favoriteTarget.value = if (!favoriteOnly && item.id in favorites) null else item.id
      toggleFavorite(item)
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // The border is 3 dp turquoise with focus and 1 dp outline colour without it. focusModifier
      // comes first, so the requester, focus tracking and selection all sit on the same Surface.
      Surface(
        modifier = focusModifier.then(mediaSelection(openItem, toggle)),
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(
          width = if (hasFocus.value) 3.dp else 1.dp,
          color = if (hasFocus.value) Color(0xFF15CDCA) else MaterialTheme.colorScheme.outline
        )
      ) { MediaGridItemContent(item, tv, favorites, hasFocus)() }
    }
  }
}
