/*
 * Holds one shared empty composable lambda that callers can reuse as a do-nothing content slot.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.runtime.Composable

internal object StudioSingletons {
    val emptyLambda: @Composable () -> Unit = {}
}
