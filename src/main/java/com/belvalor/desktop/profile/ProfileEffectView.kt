/*
 * Draws a profile effect as a stack of animated images laid out on a 450×300 base and scaled to
 * the available width. ProfileEffectView sorts the layers and hands each to EffectLayer, which
 * runs a coroutine timer for that layer's appearance, hiding and looping. Each loop cycle bumps a
 * counter that recreates the image so its animation starts over.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.shared.domain.model.ProfileEffect
import com.belvalor.shared.domain.model.ProfileEffectLayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Plays a profile effect by stacking its layers, ordered by z-index. */
@Composable
fun ProfileEffectView(
    effect: ProfileEffect?,
    modifier: Modifier = Modifier,
    playKey: Any? = effect?.id,
) {
    if (effect == null) return
    // Changing playKey (by default the effect id) throws away every layer's state, so all timers
    // restart from zero.
    key(effect.id, playKey) {
        BoxWithConstraints(modifier.clipToBounds()) {
            // Layer coordinates are relative to a 450-wide base; scale to the available width.
            val scale = maxWidth.value / BASE_WIDTH
            // sortedBy is stable, so layers with equal zIndex keep list order; later children draw
            // on top in the box.
            val sortedLayers = effect.layers.sortedBy { it.zIndex }

            sortedLayers.forEachIndexed { index, layer ->
                key(index) { EffectLayer(layer = layer, scale = scale) }
            }
        }
    }
}

@Composable
private fun EffectLayer(layer: ProfileEffectLayer, scale: Float) {
    var visible by remember { mutableStateOf(false) }
    var loopIteration by remember { mutableIntStateOf(0) }

    // A negative start counts as zero. A looping layer with no loopDelay just stays visible and
    // relies on the image's own looping.
    LaunchedEffect(layer) {
        delay(layer.start.coerceAtLeast(0).toLong())
        visible = true
        if (!layer.loop || layer.loopDelay > 0) {
            // A non-positive duration leaves the layer shown for good once it appears.
            if (layer.duration <= 0) return@LaunchedEffect
            while (isActive) {
                delay(layer.duration.toLong())
                visible = false
                if (!layer.loop) break
                // The gap is at least 1 ms, so a hidden frame always falls between cycles.
                delay(layer.loopDelay.coerceAtLeast(1).toLong())
                loopIteration += 1
                visible = true
            }
        }
    }

    if (!visible) return
    // If the asset doesn't resolve, nothing draws, but the timer keeps running.
    val assetUrl = MediaUrlResolver.resolveMediaUrl(layer.asset) ?: return

    // Key on the loop iteration so the image restarts each cycle.
    key(loopIteration) {
        val left = (layer.x * scale).dp
        val top = (layer.y * scale).dp
        // A non-positive size falls back to the base size, so width 0 at a 225 dp maxWidth gives a
        // 0.5 scale and 225 dp.
        val width = ((layer.width.takeIf { it > 0 } ?: BASE_WIDTH.toInt()) * scale).dp
        val height = ((layer.height.takeIf { it > 0 } ?: BASE_HEIGHT.toInt()) * scale).dp

        AnimatedImage(
            url = assetUrl,
            modifier = Modifier.offset(x = left, y = top)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(width, height),
            contentScale = ContentScale.FillBounds,
        )
    }
}

private const val BASE_WIDTH = 450f
private const val BASE_HEIGHT = 300f
