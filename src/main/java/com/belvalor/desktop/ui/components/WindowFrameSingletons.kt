/*
 * Holds two empty composable lambdas created once, so callers reuse the same instances rather than
 * allocating new ones.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.runtime.Composable

/**
 * Cached no-op frame content lambdas.
 */
internal object WindowFrameSingletons {
    val frameContentA: @Composable () -> Unit = @Composable { }
    val frameContentB: @Composable () -> Unit = @Composable { }
}
