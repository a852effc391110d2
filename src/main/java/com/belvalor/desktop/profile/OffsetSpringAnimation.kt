/*
 * Suspends while animating an IntOffset animatable to the given offset along a spring of stiffness
 * 400, returning when the animation stops.
 */
package com.belvalor.desktop.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.IntOffset

private suspend fun Animatable<IntOffset, AnimationVector2D>.animateOffsetSpring(offset: IntOffset) {
    animateTo(offset, spring(stiffness = 400f))
}
