/*
 * Holds two composable icon lambdas, stored once as object fields, so callers can pass the same
 * lambda instances on every recomposition.
 */
package com.belvalor.desktop.ui.auth

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppColors

// ─── Module-level stable lambdas ────────────────────────────────────────────

internal object EntryScreenLambdas {
    /**
     * Mic icon tinted light yellow over a background of that same colour at 14% alpha.
     */
    val primaryButtonLambda: @Composable () -> Unit = {
        PkIcon(
            AppIcons.mic,
            tint = AppColors.lightYellow,
            modifier = Modifier.background(AppColors.lightYellow.copy(alpha = 0.14f))
        )
    }
    /**
     * Snowflake icon in dark slate with the same 14% alpha background pattern as the primary
     * lambda.
     */
    val secondaryButtonLambda: @Composable () -> Unit = {
        PkIcon(
            AppIcons.snowflake,
            tint = AppColors.darkSlate,
            modifier = Modifier.background(AppColors.darkSlate.copy(alpha = 0.14f))
        )
    }
}
