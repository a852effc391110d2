package com.belvalor.desktop.ui.moderation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.theme.AppTypography

/** Asks a moderator for a reason and, [withDuration], a duration in hours (blank: no end). */
@Composable
fun ReasonDialog(
    title: String,
    confirm: String,
    withDuration: Boolean,
    main: AppController,
    onDismiss: () -> Unit,
    onConfirm: (String, Long?) -> Unit,
) {
    val app = main.container
    var reason by remember { mutableStateOf("") }
    var hours by remember { mutableStateOf("") }
    PkDialog(onDismiss) {
        AppText(title, AppTypography.titleMedium)
        AppTextField(reason, { reason = it }, app.pickByLanguage("Причина", "Reason", "Grund"), Modifier.fillMaxWidth())
        if (withDuration) AppTextField(hours, { hours = it }, app.pickByLanguage("Часов", "Hours", "Stunden"), Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppTextButton(app.pickByLanguage("Отмена", "Cancel", "Abbrechen"), onDismiss)
            AppButton(confirm, { onConfirm(reason.trim(), hours.trim().toLongOrNull()); onDismiss() }, enabled = reason.isNotBlank() && (hours.isBlank() || hours.trim().toLongOrNull() != null))
        }
    }
}
