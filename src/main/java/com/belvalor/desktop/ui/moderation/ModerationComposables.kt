/*
 * Holds one composable lambda that draws nothing when invoked.
 */
package com.belvalor.desktop.ui.moderation

import androidx.compose.runtime.Composable

object ModerationComposables {
    val moderationLambda: @Composable () -> Unit = {}
}
