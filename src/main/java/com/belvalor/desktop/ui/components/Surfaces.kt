/*
 * Provides shared surface styling and small visual pieces: page and pane backgrounds, a flat
 * progress bar, a loading bar that sweeps endlessly on top of it, a vertical scrollbar for lazy
 * lists, and an image that bobs up and down. The animated pieces use rememberInfiniteTransition,
 * so they keep animating for as long as they stay in composition.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors

fun Modifier.pageBackground(): Modifier = background(AppColors.brandNavy)

/**
 * Clip comes before background, and the border uses the same cut shape, so both the fill and the 1
 * dp outline follow the cut corners.
 */
fun Modifier.paneBackground(): Modifier =
    clip(AppAssets.cutMedium)
        .background(AppColors.brandBlue)
        .border(1.dp, AppColors.whiteOverlay8, AppAssets.cutMedium)

@Composable
fun blockBar(progress: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(6.dp).clip(AppAssets.cutSmall).background(AppColors.whiteOverlay8)) {
        // Progress is clamped before it sets the fill fraction. A value of 1.4 draws the full
        // width and -0.2 draws no fill. The outer box clips the fill to the track's cut shape.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(AppColors.warningAmber))
    }
}

@Composable
fun loadingBar(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition()
    // The value runs linearly from 0 to 1 over 1200 ms, then jumps back to 0. The amber fill
    // therefore grows from left to right over and over.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
    )
    blockBar(progress, modifier)
}

/**
 * The scrollbar always fills the available height and reads its position from the given
 * LazyListState. The list and the scrollbar must share that same state.
 */
@Composable
fun ListScrollbar(state: LazyListState, modifier: Modifier = Modifier) =
    VerticalScrollbar(rememberScrollbarAdapter(state), modifier.fillMaxHeight())

@Composable
fun PkFloatingImage(image: ImageBitmap, modifier: Modifier = Modifier, periodMillis: Int = 3000) {
    val transition = rememberInfiniteTransition()
    // Each tween lasts half the period, and Reverse plays it back, so one full up-and-down takes
    // periodMillis. With 3000 ms the image rises 6 dp over 1.5 s and sinks back over 1.5 s. The
    // negative offset moves it upward. The halving is integer division, so 3001 also gives 1500
    // ms.
    val lift by transition.animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(tween(periodMillis / 2), RepeatMode.Reverse),
    )
    Image(image, contentDescription = null, modifier = modifier.offset(y = lift.dp))
}
