/*
 * Holds one observable visibility flag shared app-wide. It starts hidden, and readers recompose
 * when it changes.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// シンプルな共有状態（@Composable 外からも参照できる）
object ToggleState {
    var visible by mutableStateOf(false)
}
