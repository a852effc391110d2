/*
 * Holds one shared lazy-list item lambda that emits a fixed 14dp vertical spacer, so the same
 * instance can be reused.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object InfoPanelSingletons {
    val SpacerLambda: @Composable (LazyItemScope) -> Unit = { _ ->
        Spacer(Modifier.height(14.dp))
    }
}
