package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.servers.FilterChip

/** A section's chip with its unread count, and the section's own action beside it. */
@Composable
internal fun sectionChip(label: String, active: Boolean, unread: Int, action: (@Composable () -> Unit)?, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        FilterChip(if (unread > 0) "$label · $unread" else label, active, onClick)
        action?.invoke()
    }
}
