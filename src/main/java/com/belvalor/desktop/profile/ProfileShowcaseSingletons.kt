/*
 * Holds one empty composable column-content lambda that callers can share as a single instance.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ProfileShowcaseSingletons {
    val contentLambda: @Composable ColumnScope.() -> Unit = {}
}
