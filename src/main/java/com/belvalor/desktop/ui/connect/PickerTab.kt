/*
 * Lists the three picker tabs: emoji, stickers and GIFs.
 */
package com.belvalor.desktop.ui.connect

internal enum class PickerTab {
    Emoji, Stickers, Gifs
}
