/*
 * Rescales everything drawn inside by giving it a new Density, which multiplies the user's
 * percentage scale by an optional factor taken from the window size.
 */
package com.belvalor.desktop.ui.main

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.belvalor.desktop.app.AppViewModel

@Composable
fun ScaledContent(app: AppViewModel, content: @Composable () -> Unit) {
    val baseDensity = LocalDensity.current
    BoxWithConstraints {
        val userScale = app.uiScale / 100f
        val autoExtra = if (app.autoScaleEnabled) {
            // Dividing by userScale measures the window before the user's zoom, so 1360 dp at 125
            // becomes 1088.
            val logicalW = maxWidth.value / userScale
            val logicalH = maxHeight.value / userScale
            ScaleCalculator.computeScale(logicalW, logicalH)
        } else 1f
        // Only density changes, and sp text follows it.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = baseDensity.density * userScale * autoExtra,
                fontScale = baseDensity.fontScale,
            ),
        ) {
            content()
        }
    }
}
