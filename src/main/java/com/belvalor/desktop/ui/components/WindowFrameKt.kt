/*
 * Draws the chrome for an undecorated desktop window in Compose. The top is a title bar with a
 * drag area, the app icon and name, optional caller slots, and minimize, maximize and close
 * buttons. Below it sits the content area, and invisible edge and corner strips resize the AWT
 * window by dragging. Maximize and fullscreen each save the prior AWT bounds in their own
 * remembered slot and restore them when switched off, so neither mode overwrites the other's saved
 * size. Fullscreen drops the title bar and the resize strips, while maximize drops only the
 * strips.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import com.belvalor.desktop.core.localized
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.awt.Cursor
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window

/**
 * Reads and writes the AWT window's bounds directly through the window in FrameWindowScope.
 * Fullscreen is driven by the caller's flag, and maximize is toggled from inside this frame.
 */
@Composable
fun FrameWindowScope.WindowFrame(
    actions: WindowButtons,
    resizable: Boolean,
    minWidth: Int = 1000,
    minHeight: Int = 640,
    titleHeight: Dp = 38.dp,
    fullscreen: Boolean = false,
    loading: Boolean = false,
    titleContent: @Composable () -> Unit = {},
    titleTools: @Composable () -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    // Held as observable state so the resize-strip check below recomposes when maximize toggles. A
    // null value means the window is not maximized.
    val savedBounds = remember { mutableStateOf<Rectangle?>(null) }
    // A plain one-slot array rather than state, because it is only read and written inside the
    // effect and needs no recomposition. Remember keeps the same array across recompositions.
    val fullscreenSavedBounds = remember { arrayOfNulls<Rectangle>(1) }

    // Runs on first composition and again on each change of the flag. On a first composition with
    // fullscreen false the slot is still null, so the bounds are left untouched.
    LaunchedEffect(fullscreen) {
        if (fullscreen) {
            fullscreenSavedBounds[0] = window.bounds
            // Takes the full bounds of the screen the window is currently on, so the window covers
            // that whole display.
            val screen = window.graphicsConfiguration.bounds
            window.bounds = screen
        } else {
            fullscreenSavedBounds[0]?.let { window.bounds = it }
            fullscreenSavedBounds[0] = null
        }
    }

    // Works as a toggle. For example, a window at 100,100 sized 1200x800 saves those bounds and
    // expands on the first call. The second call restores 100,100 1200x800 and clears the saved
    // value.
    val toggleMaximize: () -> Unit = {
        val current = savedBounds.value
        if (current != null) {
            window.bounds = current
            savedBounds.value = null
        } else {
            savedBounds.value = window.bounds
            // maximumWindowBounds is the usable desktop area after the native system's task bars
            // are excluded, unlike the full screen bounds used for fullscreen.
            val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            window.bounds = screen
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.brandNavy)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                    true
                } else {
                    false
                }
            }
            .pointerInput(Unit) {
                detectTapGestures()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // In fullscreen, the content fills the whole window with no title bar, divider or resize
        // strips.
        if (fullscreen) {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(titleHeight)
                        .background(AppColors.brandBlue),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Double-tapping the drag area toggles maximize, but only when the same flag
                    // that shows the maximize button allows it.
                    val dragAndMaximizeModifier = if (actions.canMaximize) {
                        Modifier.pointerInput(Unit) {
                            detectTapGestures(onDoubleTap = { toggleMaximize() })
                        }
                    } else {
                        Modifier
                    }
                    // The weight makes the drag area take all the width left over after the tools
                    // and buttons, which keeps the buttons pinned to the right end.
                    val weightedModifier = Modifier.weight(1f).fillMaxHeight().then(dragAndMaximizeModifier)
                    WindowDraggableArea(
                        modifier = weightedModifier
                    ) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Spacer(modifier = Modifier.width(12.dp))
                            Image(AppIcons.appIcon, null, Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            AppText(
                                "Pickle",
                                AppTypography.titleMedium.copy(color = AppColors.warningAmber)
                            )
                            // While loading, the caller's title content and the tools at the next
                            // step are both left out. The icon, name and window buttons stay.
                            if (!loading) titleContent()
                        }
                    }
                    if (!loading) titleTools()
                    TitleButton(
                        icon = AppIcons.minus,
                        label = localized("Свернуть", "Minimize", "Minimieren"),
                        onClick = actions.onMinimize
                    )
                    if (actions.canMaximize) {
                        TitleButton(
                            icon = AppIcons.square,
                            label = localized("Развернуть", "Maximize", "Maximieren"),
                            onClick = toggleMaximize,
                            iconSize = 12.dp
                        )
                    }
                    TitleButton(
                        icon = AppIcons.close,
                        label = localized("Закрыть", "Close", "Schließen"),
                        onClick = actions.onClose,
                        closeStyle = true
                    )
                }
                // A one-pixel-high divider line between the title bar and the content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(AppColors.whiteOverlay8)
                )
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
            // The strips are hidden while maximized (savedBounds non-null). They are composed
            // after the Column inside the outer Box, so they lie on top of its edges.
            if (resizable && savedBounds.value == null) {
                ResizeHandles(window, minWidth, minHeight)
            }
        }
    }
}

@Composable
private fun TitleButton(
    icon: IconPaths,
    label: String,
    onClick: () -> Unit,
    iconSize: Dp = 14.dp,
    closeStyle: Boolean = false
) {
    // One interaction source is shared by hoverable and clickable, so a single hover state drives
    // both the background and the icon tint.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The close button turns red on hover and the others turn teal. Without hover, the button has
    // no background of its own.
    val background = when {
        hovered && closeStyle -> Color(0xFFC42B1C)
        hovered -> AppColors.brandTeal
        else -> Color.Transparent
    }
    // indication is null, so there is no ripple on click, and the hover background is the only
    // visual feedback.
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .background(background)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = label,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        PkIcon(
            icon = icon,
            size = iconSize,
            tint = if (hovered) Color.White else AppColors.successGreen
        )
    }
}

/**
 * Lays four 5dp edge strips and four 10dp corner squares over the window's border.
 */
@Composable
private fun BoxScope.ResizeHandles(
    window: java.awt.Window,
    minWidth: Int,
    minHeight: Int
) {
    val edge = 5.dp
    val corner = 10.dp
    Handle(ResizeHandle.Left, window, minWidth, minHeight, Modifier.align(Alignment.CenterStart).width(edge).fillMaxHeight())
    Handle(ResizeHandle.Right, window, minWidth, minHeight, Modifier.align(Alignment.CenterEnd).width(edge).fillMaxHeight())
    Handle(ResizeHandle.Bottom, window, minWidth, minHeight, Modifier.align(Alignment.BottomCenter).height(edge).fillMaxWidth())
    Handle(ResizeHandle.Top, window, minWidth, minHeight, Modifier.align(Alignment.TopCenter).height(edge).fillMaxWidth())
    // The corners are composed after the edges, so they sit above the overlapping ends of the edge
    // strips and take the pointer first in those areas.
    Handle(ResizeHandle.BottomRight, window, minWidth, minHeight, Modifier.align(Alignment.BottomEnd).size(corner))
    Handle(ResizeHandle.BottomLeft, window, minWidth, minHeight, Modifier.align(Alignment.BottomStart).size(corner))
    Handle(ResizeHandle.TopLeft, window, minWidth, minHeight, Modifier.align(Alignment.TopStart).size(corner))
    Handle(ResizeHandle.TopRight, window, minWidth, minHeight, Modifier.align(Alignment.TopEnd).size(corner))
}

@Composable
@OptIn(ExperimentalComposeUiApi::class)
private fun Handle(
    edge: ResizeHandle,
    window: Window,
    minWidth: Int,
    minHeight: Int,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .pointerHoverIcon(PointerIcon(Cursor(edge.cursor)))
            .pointerInput(edge) {
                // Captured once on drag start. Every drag event recomputes from these start values
                // and the global AWT mouse position, not from Compose's per-event deltas, so small
                // steps do not accumulate error while the window moves under the pointer.
                var startBounds = Rectangle()
                var startMouse = Point()
                detectDragGestures(
                    onDragStart = {
                        startBounds = window.bounds
                        startMouse = java.awt.MouseInfo.getPointerInfo().location
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val current = java.awt.MouseInfo.getPointerInfo().location
                        val dx = current.x - startMouse.x
                        val dy = current.y - startMouse.y
                        var x = startBounds.x
                        var y = startBounds.y
                        var width = startBounds.width
                        var height = startBounds.height
                        if (edge.right) width = (startBounds.width + dx).coerceAtLeast(minWidth)
                        if (edge.bottom) height = (startBounds.height + dy).coerceAtLeast(minHeight)
                        if (edge.left) {
                            // The right edge stays fixed while the left edge moves. Start with x
                            // 100, width 1200 and minWidth 1000, then drag right by 300. The width
                            // becomes max(900, 1000) = 1000 and x becomes 100 + 1200 - 1000 = 300,
                            // so the right edge stays at 1300.
                            width = (startBounds.width - dx).coerceAtLeast(minWidth)
                            x = startBounds.x + startBounds.width - width
                        }
                        if (edge.top) {
                            height = (startBounds.height - dy).coerceAtLeast(minHeight)
                            // Same rule vertically: the bottom edge stays fixed and the height is
                            // clamped at minHeight.
                            y = startBounds.y + startBounds.height - height
                        }
                        window.setBounds(x, y, width, height)
                    }
                )
            }
    )
}
