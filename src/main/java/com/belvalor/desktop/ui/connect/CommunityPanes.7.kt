/*
 * Lets a user edit the baseline rights of ordinary community members and the slow-mode delay.
 * RightsEditor copies the current community's permissions into local Compose state, draws one
 * toggle per right through rightsSwitch, and adds a digits-only slow-mode field. Toggling changes
 * only that local state. Pressing Save launches a coroutine that passes the values current at that
 * moment to SavePermissionsAction.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.theme.AppTypography

private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

@Composable
internal fun RightsEditor(
    chat: CommunityChatViewModel,
    main: AppController
) {
    val app = main.container
    val scope = rememberCoroutineScope()
    // With no community loaded, the editor emits nothing at all, not even the section title.
    val community = chat.community ?: return
    val perm = community.permissions
    // Each remember has no key, so these values are read from perm only when the editor enters
    // composition; later changes to community.permissions do not reset them while it stays on
    // screen.
    var sendText by remember { mutableStateOf(perm.sendText) }
    var sendPhotos by remember { mutableStateOf(perm.sendPhotos) }
    var sendVideos by remember { mutableStateOf(perm.sendVideos) }
    var sendGifs by remember { mutableStateOf(perm.sendGifs) }
    var sendVoice by remember { mutableStateOf(perm.sendVoice) }
    var addMembers by remember { mutableStateOf(perm.addMembers) }
    var pinMessages by remember { mutableStateOf(perm.pinMessages) }
    var editProfile by remember { mutableStateOf(perm.editProfile) }
    var voiceJoin by remember { mutableStateOf(perm.voiceJoin) }
    var voiceSpeak by remember { mutableStateOf(perm.voiceSpeak) }
    // The slow-mode delay is kept as text for the field, so a stored value of 30 starts as "30".
    var slowModeSeconds by remember { mutableStateOf(community.slowModeSeconds.toString()) }
    SectionTitle(
        app.pickByLanguage(
            ru = "Что можно обычным участникам",
            en = "What ordinary members may do",
            de = "Was normale Mitglieder dürfen"
        )
    )
    // Each switch gets its label from permissionLabel with a snake_case key, and its callback
    // updates only the matching local variable.
    rightsSwitch(checked = sendText, label = permissionLabel("send_text", main)) { sendText = it }
    rightsSwitch(checked = sendPhotos, label = permissionLabel("send_photos", main)) { sendPhotos = it }
    rightsSwitch(checked = sendVideos, label = permissionLabel("send_videos", main)) { sendVideos = it }
    rightsSwitch(checked = sendGifs, label = permissionLabel("send_gifs", main)) { sendGifs = it }
    rightsSwitch(checked = sendVoice, label = permissionLabel("send_voice", main)) { sendVoice = it }
    rightsSwitch(checked = addMembers, label = permissionLabel("add_members", main)) { addMembers = it }
    rightsSwitch(checked = pinMessages, label = permissionLabel("pin_messages", main)) { pinMessages = it }
    rightsSwitch(checked = editProfile, label = permissionLabel("edit_profile", main)) { editProfile = it }
    rightsSwitch(checked = voiceJoin, label = permissionLabel("voice_join", main)) { voiceJoin = it }
    rightsSwitch(checked = voiceSpeak, label = permissionLabel("voice_speak", main)) { voiceSpeak = it }
    AppTextField(
        value = slowModeSeconds,
        onValueChange = { slowModeSeconds = it.filter(Char::isDigit) },
        label = app.pickByLanguage(
            ru = "Медленный режим, секунд",
            en = "Slow mode, seconds",
            de = "Langsamer Modus, Sekunden"
        ),
        modifier = Modifier.fillMaxWidth()
    )
    AppButton(
        text = app.pickByLanguage(ru = "Сохранить", en = "Save", de = "Speichern"),
        onClick = {
            scope.launch {
                // Each value is wrapped in a new state holder holding what was set at click time.
                // The parameter names differ from the rights they carry: selected takes sendText,
                // hidden takes sendVoice, label takes the slow-mode text, and so on, so this
                // mapping must be kept in step with SavePermissionsAction. run receives the
                // launched coroutine's scope.
                SavePermissionsAction(
                    app = app,
                    community = community,
                    selected = mutableStateOf(sendText),
                    expanded = mutableStateOf(sendPhotos),
                    visible = mutableStateOf(sendVideos),
                    locked = mutableStateOf(sendGifs),
                    pinned = mutableStateOf(addMembers),
                    archived = mutableStateOf(pinMessages),
                    deleted = mutableStateOf(editProfile),
                    label = mutableStateOf(slowModeSeconds),
                    hidden = mutableStateOf(sendVoice),
                    disabled = mutableStateOf(voiceJoin),
                    readOnly = mutableStateOf(voiceSpeak),
                    viewModel = chat,
                    controller = main
                ).run(this)
            }
        },
        role = DisplayRole.Secondary,
        height = 36.dp
    )
}

/**
 * Shared row for every right: it forwards checked and the callback to AppToggle and shows the
 * label in bodyMedium text.
 */
@Composable
private fun rightsSwitch(checked: Boolean, label: String, onCheckedChange: (Boolean) -> Unit) {
    AppToggle(checked, onCheckedChange, label = { AppText(label, style = AppTypography.bodyMedium) })
}
