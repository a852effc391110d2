/*
 * AWT mouse listener that runs the open callback only on a single left-button click.
 */
package com.belvalor.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class SingleClickAdapter(private val onOpen: () -> Unit) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) onOpen()
    }
}
