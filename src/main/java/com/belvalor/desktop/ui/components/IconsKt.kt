package com.belvalor.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Viewport size of every icon path; icons also default to a square of this many dp.
 */
private const val ICON_VIEWPORT = 24f

/**
 * SVG path data for a full circle centred at ([cx], [cy]) with radius [r],
 * drawn as two relative half-circle arcs.
 */
internal fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${r * 2} 0a$r $r 0 1 0 ${-r * 2} 0z"

/**
 * Renders [icon]'s paths as white 2-unit strokes (also filled when [filled])
 * in a 24-unit viewport, tinted to [tint] through a `ColorFilter`.
 */
@Composable
fun PkIcon(
    icon: IconPaths,
    size: Dp = 20.dp,
    tint: Color = Color.White,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
) {
    // The vector is rebuilt only when the icon or fill mode changes; tint and size are applied
    // outside, so changing them reuses the cached vector.
    val vector = remember(icon, filled) {
        val builder = ImageVector.Builder(
            defaultWidth = ICON_VIEWPORT.dp,
            defaultHeight = ICON_VIEWPORT.dp,
            viewportWidth = ICON_VIEWPORT,
            viewportHeight = ICON_VIEWPORT,
        )
        for (p in icon.paths) {
            builder.addPath(
                pathData = addPathNodes(p),
                fill = if (filled) SolidColor(Color.White) else null,
                stroke = SolidColor(Color.White),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Square,
                strokeLineJoin = StrokeJoin.Miter,
            )
        }
        // An icon with no paths still builds a valid, empty vector that draws nothing.
        builder.build()
    }
    Image(
        painter = rememberVectorPainter(vector),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
