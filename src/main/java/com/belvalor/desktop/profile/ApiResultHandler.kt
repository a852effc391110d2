/*
 * Wraps one profile list item in a column with a width cap, spacing set by compact, and an
 * optional thin divider drawn after the content.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.theme.AppColors

/** The frame profile lists put around one item. */
internal object ApiResultHandler {
    /** At most [width] dp wide (the whole row with [fill]), tighter when [compact], with a line under it when [divider]. */
    @Composable
    fun ItemContainer(width: Float, fill: Boolean, compact: Boolean, divider: Boolean, content: @Composable () -> Unit) {
        // Without fill the column keeps its content's width up to the cap; with fill it takes the
        // whole row, still capped at width dp.
        Column(
            Modifier.widthIn(max = width.dp).then(if (fill) Modifier.fillMaxWidth() else Modifier),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 10.dp),
        ) {
            content()
            // The divider is the column's last child, so it sits below the content with the same
            // spacing above it.
            if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(AppColors.whiteOverlay8))
        }
    }
}
