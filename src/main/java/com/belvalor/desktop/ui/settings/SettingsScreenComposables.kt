package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds a reusable row lambda; being a val, the same empty lambda instance is shared by every
 * caller.
 */
internal object SettingsScreenComposables {
    // Row content of the settings screen that draws nothing
    val rowContent: @Composable RowScope.() -> Unit = {
    }
}
