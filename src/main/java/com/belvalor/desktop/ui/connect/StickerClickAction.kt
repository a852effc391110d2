/*
 * Pairs one sticker with a callback so that a click can send that sticker's token to the callback.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.shared.data.network.StickerDto

internal class StickerClickAction(
    private val onTokenSelected: (String) -> Unit,
    private val sticker: StickerDto
) {
    fun dispatchToken() {
        onTokenSelected(sticker.token)
    }
}
