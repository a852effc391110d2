/*
 * Renders the form for creating a community event inside a dialog column: title, date, optional
 * server address and description fields, a status message, and Create and Cancel buttons. All
 * field text lives in MutableState holders owned by the caller, so edits are written straight back
 * and survive recomposition. The caller turns the date text into whenValue; a null value marks the
 * date field with an error and disables Create. Create launches CreateCommunityEventJob in the
 * given scope, handing it the same state holders plus the onDone and onClose callbacks.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkTextArea
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Two-digit day and month, four-digit year and 24-hour time, e.g. 31.12.2026 19:00, the same shape
 * as the date field's format hint.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Content of the new-event dialog; [whenValue] is null while the date text is not a valid date.
@Composable
internal fun ColumnScope.NewEventDialogContent(
    appViewModel: AppViewModel,
    whenValue: String?,
    title: MutableState<String>,
    dateText: MutableState<String>,
    serverAddress: MutableState<String>,
    description: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    viewModel: CommunityChatViewModel,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    // Every visible string is passed to pickByLanguage in Russian, English, German order.
    AppText(text = appViewModel.pickByLanguage("Новое событие", "New event", "Neues Event"), style = AppTypography.headlineMedium)
    AppTextField(title.value, { title.value = it }, appViewModel.pickByLanguage("Название", "Title", "Titel"), Modifier.fillMaxWidth())
    // The error text appears only while whenValue is null, so clearing the date or typing a
    // partial one shows it at once.
    AppTextField(
        dateText.value,
        { dateText.value = it },
        appViewModel.pickByLanguage("Когда", "When", "Wann"),
        Modifier.fillMaxWidth(),
        supportingText = appViewModel.pickByLanguage("Формат: 31.12.2026 19:00", "Format: 31.12.2026 19:00", "Format: 31.12.2026 19:00"),
        error = if (whenValue == null) appViewModel.pickByLanguage("Не похоже на дату", "That does not look like a date", "Das sieht nicht wie ein Datum aus") else null,
    )
    AppTextField(serverAddress.value, { serverAddress.value = it }, appViewModel.pickByLanguage("Адрес сервера, необязательно", "Server address, optional", "Serveradresse, optional"), Modifier.fillMaxWidth())
    PkTextArea(description.value, { description.value = it }, appViewModel.pickByLanguage("Описание", "Description", "Beschreibung"), Modifier.fillMaxWidth())
    // Copied to a local so the null check smart-casts; a MutableState's value property cannot be
    // smart-cast.
    val messageText = message.value
    if (messageText != null) {
        AppText(text = messageText, style = AppTypography.bodyMedium, color = AppColors.lightBlueGray)
    }
    // The create button is enabled only when the title is non-blank and whenValue parsed, so
    // CreateCommunityEventJob is never reached from here with a blank title or a null date.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The click lambda is remembered per whenValue, scope, view models and callbacks; the
        // field holders are not keys because the holders themselves are passed to the job. The let
        // also skips the launch if whenValue is null. invokeWithScope receives the launched
        // coroutine's own scope.
        AppButton(
            text = appViewModel.pickByLanguage("Создать", "Create", "Erstellen"),
            onClick = remember(whenValue, scope, appViewModel, viewModel, onDone, onClose) { { whenValue?.let { time -> scope.launch { CreateCommunityEventJob(appViewModel, viewModel, time, title, description, serverAddress, onDone, onClose, message).invokeWithScope(this) } } } },
            enabled = title.value.isNotBlank() && whenValue != null,
            height = 38.dp,
            compact = true,
        )
        // Cancel calls onClose directly and leaves the field states as they are.
        AppButton(
            text = appViewModel.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
            onClick = onClose,
            role = DisplayRole.Secondary,
            height = 38.dp,
            compact = true,
        )
    }
}
