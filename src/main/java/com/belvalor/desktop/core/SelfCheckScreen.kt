/*
 * Holds one composable lambda that stacks the title text, an AppButton wired to onClick and a 32
 * dp PickerEmoji in a column on the brandNavy background. Since content is a value rather than a
 * function, a caller must invoke it from inside a composition.
 */
package com.belvalor.desktop.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PickerEmoji
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppButton

object SelfCheckScreen {

    val content: @Composable () -> Unit = {
        Column(Modifier.background(AppColors.brandNavy)) {
            AppText("Pickle", AppTypography.headlineMedium)
            AppButton("Готово", ::onClick)
            PickerEmoji(index = 1, modifier = Modifier.size(32.dp))
        }
    }

    private fun onClick() {}
}
