package com.belvalor.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Every semantics node of the scene's layers (its popups too), unmerged. */
fun ImageComposeScene.nodes(): List<SemanticsNode> {
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) }
}

/** The texts the scene shows. */
fun ImageComposeScene.texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Presses and releases the pointer in the middle of where [text] is drawn, as a click there would; fails where it isn't drawn. */
fun ImageComposeScene.click(text: String) {
    val node = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    check(!node.boundsInWindow.isEmpty) { "\"$text\" takes no room on the screen" }
    val center = node.boundsInWindow.center
    sendPointerEvent(PointerEventType.Press, center)
    sendPointerEvent(PointerEventType.Release, center)
    render()
}
