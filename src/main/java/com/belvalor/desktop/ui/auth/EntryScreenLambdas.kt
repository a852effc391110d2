package com.belvalor.desktop.ui.auth

import androidx.compose.runtime.Composable
import com.belvalor.desktop.ui.components.AppIcon
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.theme.AppColors

// ─── Module-level stable lambdas ────────────────────────────────────────────

internal object EntryScreenLambdas {
    /**
     * Held as object properties so each recomposition receives the same lambda instance instead of
     * a freshly allocated one.
     */
    val primaryButtonLambda: @Composable () -> Unit = {
        AppIcon(
            AppIcons.mic,
            tint = AppColors.lightYellow,
            backgroundColor = AppColors.lightYellow.copy(alpha = 0.14f)
        )
    }
    /**
     * Same pattern as the primary button, with the snowflake icon tinted slate at 14% background
     * alpha.
     */
    val secondaryButtonLambda: @Composable () -> Unit = {
        AppIcon(
            AppIcons.snowflake,
            tint = AppColors.darkSlate,
            backgroundColor = AppColors.darkSlate.copy(alpha = 0.14f)
        )
    }
}
