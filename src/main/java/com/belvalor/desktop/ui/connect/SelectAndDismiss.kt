/*
 * Passes the tag EmojiTokenizer.tagFor gives for kind to onSelect, then calls onDismiss, in that
 * order.
 */
package com.belvalor.desktop.ui.connect

import com.belvalor.desktop.app.chat.EmojiTokenizer

internal class SelectAndDismiss(val onSelect: (String) -> Unit, val kind: Int, val onDismiss: () -> Unit) : () -> Unit {
    public override fun invoke() {
        onSelect.invoke(EmojiTokenizer.tagFor(kind))
        onDismiss.invoke()
    }
}
