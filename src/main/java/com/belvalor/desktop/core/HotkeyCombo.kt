/*
 * Pairs a modifier value with a key code; equality compares both.
 */
package com.belvalor.desktop.core

data class HotkeyCombo(
    val modifiers: Int,
    val key: Int,
) {
    companion object
}
