package com.belvalor.desktop.ui.connect

/**
 * Tab order follows declaration order; adding entries shifts ordinals.
 */
private enum class PickerTab {
    Emoji, Stickers, Gifs
}
