/*
 * Renders an editor for community chat topics: a text field and a toggle collect a draft topic,
 * and a button starts a create action. Below them, each existing topic gets a row with its name, a
 * lock icon if it is read-only, and a delete button that starts a delete action. Both actions run
 * on a coroutine scope tied to this composable. Every label is picked from Russian, English and
 * German strings through pickByLanguage.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.DisplayRole
import kotlinx.coroutines.launch

private val DateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
internal fun TopicsEditor(chat: CommunityChatViewModel, main: AppController) {
    val appViewModel = main.container
    val context = appViewModel.apiClient.api
    // Coroutines launched here are cancelled when the editor leaves composition, so a pending
    // create or delete may not finish if the panel closes.
    val scope = rememberCoroutineScope()
    // The draft state is remembered across recompositions. It is passed to CreateTopicAction as a
    // state holder, not a plain value, so the action sees the value current when it runs.
    val draftName = remember { mutableStateOf("") }
    val readOnly = remember { mutableStateOf(false) }
    AppTextField(
        value = draftName.value,
        onValueChange = { draftName.value = it },
        placeholder = appViewModel.pickByLanguage("Новая тема", "New topic", "Neues Thema"),
        modifier = Modifier.fillMaxWidth()
    )
    AppToggle(
        checked = readOnly.value,
        onCheckedChange = { readOnly.value = it },
        notice = { AdminOnlyHint(appViewModel) }
    )
    // Enabled only for a non-blank name, so a draft of "   " keeps the button disabled.
    AppButton(
        text = appViewModel.pickByLanguage("Создать", "Create", "Erstellen"),
        onClick = { scope.launch { CreateTopicAction(context, chat, draftName, readOnly, main, appViewModel).runSuspend(this) } },
        enabled = draftName.value.isNotBlank(),
        height = 34.dp,
        role = DisplayRole.Primary
    )
    // Rows are rebuilt from chat.topics on each recomposition, and an empty list shows no rows.
    chat.topics.forEach { topic ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // weight(1f) lets the name take the free width, keeping the lock and trash icons at
            // the row's end.
            AppText(
                text = topic.name,
                style = AppTypography.labelLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1
            )
            if (topic.readOnly) {
                PkIcon(
                    icon = AppIcons.lock,
                    size = 14.dp,
                    tint = AppColors.successGreen
                )
            }
            // Each button captures its own topic, so a click deletes only that row's topic.
            AppIconButton(
                icon = AppIcons.trash,
                contentDescription = appViewModel.pickByLanguage("Удалить", "Delete", "Löschen"),
                onClick = { scope.launch { DeleteTopicAction(context, chat, topic).runSuspend(this) } },
                size = 30.dp,
                tint = AppColors.lightRed
            )
        }
    }
}

/**
 * Shown through the toggle's notice slot to label what the read-only flag means.
 */
@Composable
private fun AdminOnlyHint(appViewModel: AppViewModel) {
    AppText(
        appViewModel.pickByLanguage("Только для админов", "Admins only", "Nur für Admins"),
        style = AppTypography.bodySmall,
        color = AppColors.paleMint,
    )
}
