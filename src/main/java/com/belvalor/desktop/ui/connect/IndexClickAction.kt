/*
 * A no-argument click handler that sends EmojiTokenizer.tagFor of its stored index to onSelect.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.EmojiTokenizer

internal class IndexClickAction(private val onSelect: (String) -> Unit,
    private val index: Int) : Function0<Unit> {

    override operator fun invoke() {
                        onSelect(EmojiTokenizer.tagFor(index))
    }

}
