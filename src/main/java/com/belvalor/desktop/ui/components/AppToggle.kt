/*
 * Provides the app's themed toggles. These are a switch that can be preceded by a label/notice
 * column, a checkbox row that toggles from anywhere on the row, and a settings row made of a
 * title, an optional subtitle and a trailing slot. None of them hold the checked state. Each
 * reports the requested new value through its callback and redraws from the value passed back in.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

@Composable
fun AppToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    notice: (@Composable () -> Unit)? = null,
) {
    // Without a label or notice it is the bare switch, e.g. in a SettingRow's trailing slot.
    val labelled = label != null || notice != null
    // When there is a label or notice, the row fills the width so the weighted text column pushes
    // the switch to the right edge. A bare switch keeps only its own width.
    Row(if (labelled) modifier.fillMaxWidth() else modifier, verticalAlignment = Alignment.CenterVertically) {
        if (labelled) {
            // The column is not clickable, so only the Switch itself changes the value. The
            // enabled flag applies to the switch alone.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                label?.invoke()
                notice?.invoke()
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = AppColors.warningAmber,
                checkedThumbColor = AppColors.brandNavy,
                uncheckedTrackColor = AppColors.brandSky,
                uncheckedThumbColor = AppColors.successGreen,
            ),
        )
    }
}

@Composable
fun CheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A click anywhere on the row sends !checked, so unchecked becomes true. The Checkbox also
    // calls onCheckedChange directly with its own new value, and both paths ask for the same
    // state. Because clickable comes before padding, the 4 dp vertical padding is part of the
    // click area.
    Row(
        modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = AppColors.warningAmber,
                uncheckedColor = AppColors.successGreen,
                checkmarkColor = AppColors.brandNavy,
            ),
        )
        content()
    }
}

/**
 * The title colour can be overridden, for example to mark a destructive setting. The subtitle
 * always uses green bodySmall.
 */
@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    color: Color = AppColors.paleMint,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted text column takes the remaining width, so the trailing content sits flush
        // right at its natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            AppText(title, AppTypography.labelLarge, color = color)
            subtitle?.let { AppText(it, AppTypography.bodySmall, color = AppColors.successGreen) }
        }
        // The trailing lambda is invoked with this Row's scope, so it can use RowScope modifiers
        // such as weight or align.
        trailing?.invoke(this)
    }
}
