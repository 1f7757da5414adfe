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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Page header: Back, the title with an optional subtitle, then the page's own actions.
@Composable
fun BrowseHeader(title: String, back: () -> Unit, subtitle: String = "", search: (() -> Unit)? = null, order: (() -> Unit)? = null, downloadMode: (() -> Unit)? = null, searchFocus: FocusRequester? = null) {
    Row(Modifier.fillMaxWidth().heightIn(min = headerControlSize()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FocusButton("Back", back)
        Column(Modifier.weight(1f)) {
            Text(uiText(title), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) HintText(subtitle, maxLines = 1)
        }
        downloadMode?.let { FocusButton("Exit download mode", it) }
        search?.let { FocusButton("Search", it, if (searchFocus != null) Modifier.focusRequester(searchFocus) else Modifier) }
        order?.let { FocusButton("Sort", it) }
    }
}
