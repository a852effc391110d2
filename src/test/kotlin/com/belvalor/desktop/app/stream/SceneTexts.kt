package com.belvalor.desktop.app.stream

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull

/** Every text [this] shows after a fresh frame, with where it is drawn. */
internal fun ImageComposeScene.textNodes(): List<Pair<String, Rect>> {
    repeat(2) { render(System.nanoTime()) }
    return semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot }
    }
}

internal fun ImageComposeScene.texts(): List<String> = textNodes().map { it.first }

/** Presses and releases on the text [text] shows, or [dx] pixels right of its left edge. */
internal fun ImageComposeScene.click(text: String, dx: Float? = null) {
    val bounds = textNodes().firstOrNull { it.first == text }?.second ?: error("no \"$text\" in ${texts()}")
    val at = Offset(dx?.let { bounds.left + it } ?: bounds.center.x, bounds.center.y)
    sendPointerEvent(PointerEventType.Press, at)
    sendPointerEvent(PointerEventType.Release, at)
    render(System.nanoTime())
}
