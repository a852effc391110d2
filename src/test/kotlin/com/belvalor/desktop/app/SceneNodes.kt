/*
 * Test helpers that drive an ImageComposeScene through its semantics tree. nodes() walks each
 * owner breadth-first, level by level, and the text, click and typing helpers pick their targets
 * from that order. Because popups come after the screen, a popup's node is the later match. press,
 * unlike the others, walks the unmerged tree and sends real pointer events at drawn bounds.
 */
package com.belvalor.desktop.app

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** Every node of the scene, its popups' after the screen's, merged as a click sees them. */
fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { owner ->
    generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
}

/**
 * A node without the Text property yields an empty list.
 */
private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts the scene shows. */
fun ImageComposeScene.texts(): List<String> = nodes().flatMap { it.texts() }

/** Clicks the last clickable node that shows [text], so a popup's button wins over the screen's. */
fun ImageComposeScene.click(text: String) {
    // last() throws if no clickable node shows the text, and the action runs directly with no
    // pointer event.
    nodes().last { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
}

/** Types [value] into the scene's [index]th text field. */
fun ImageComposeScene.type(index: Int, value: String) {
    // The index counts SetText nodes in nodes() order, so the screen's fields come before a
    // popup's.
    nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
}

/** Presses and releases the pointer in the middle of where [text] is drawn, or [dx] right of its left edge, as a click there would; fails where it isn't drawn. */
fun ImageComposeScene.press(text: String, dx: Float? = null) {
    // Renders first so that the bounds reflect the current layout.
    render()
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // The first node that itself holds the text, depth-first, rather than a merged parent.
    val node = semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) }.first { text in it.texts() }
    val bounds = node.boundsInWindow
    check(!bounds.isEmpty) { "\"$text\" takes no room on the screen" }
    // For bounds 10..110 wide the press lands at x 60, and with dx 5 it lands at x 15.
    val at = Offset(dx?.let { bounds.left + it } ?: bounds.center.x, bounds.center.y)
    sendPointerEvent(PointerEventType.Press, at)
    sendPointerEvent(PointerEventType.Release, at)
    // Renders again so the click's effects are drawn.
    render()
}
