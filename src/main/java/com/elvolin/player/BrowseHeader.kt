package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// Top bar of the browse and details pages: back, the title with its subtitle, and the actions the
// caller passes (search, order, leaving download mode).
@Composable
fun BrowseHeader(
    title: String,
    back: () -> Unit,
    subtitle: String = "",
    search: (() -> Unit)? = null,
    order: (() -> Unit)? = null,
    downloadMode: (() -> Unit)? = null,
    searchFocus: FocusRequester? = null,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = headerControlSize()).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolButton(R.drawable.ic_arrow_back, "Back", back)
        Column(Modifier.weight(1f)) {
            Text(uiText(title), style = MaterialTheme.typography.titleLarge, maxLines = 1)
            if (subtitle.isNotBlank()) Text(uiText(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        downloadMode?.let { FocusButton("Exit download mode", it) }
        order?.let { SymbolButton(R.drawable.ic_sort, "Sort", it) }
        search?.let {
            Row(if (searchFocus != null) Modifier.focusRequester(searchFocus) else Modifier) { SymbolButton(R.drawable.ic_search, "Search", it) }
        }
    }
}
