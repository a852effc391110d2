/*
 * Shows one entry of a list of (word, definition) pairs as a full-width row with a hand cursor;
 * clicking it passes the word to onSelect and then sets the shared accepted flag to false.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * Renders one list entry as a clickable row; clicking it reports the entry's key
 * and resets [accepted].
 */
class ItemContent(
    private val items: List<Pair<String?, String>>,
    private val onSelect: (String) -> Unit,
    private val accepted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemIndex: Int) {
        // itemIndex must lie within items; the first element is the key reported on click, the
        // second is the text shown.
        val (word, definition) = items[itemIndex]
        // Keyed on onSelect and word so the same click lambda survives recomposition until either
        // changes; a null word makes the click throw.
        val onClick = remember(onSelect, word) { { onSelect(word!!); accepted.value = false } }
        AppText(
            text = definition,
            style = AppTypography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 6.dp),
        )
    }
}
