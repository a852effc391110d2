package com.belvalor.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Animates towards [target] with a 150 ms tween and returns the current colour.
 */
@Composable
fun animatedTint(target: Color): Color {
    // Each call keeps its own animation state, so the first composition shows the target
    // immediately and only later changes animate.
    return animateColorAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 150),
    ).value
}
