/*
 * Builds the editing form for the current community's profile, seeded from the community's fields
 * held by the chat view model. Each editable field lives in its own remembered state, and each
 * input routes its changes through a helper that receives that state. A picture header shows the
 * resolved banner URL and any newly picked avatar or cover file. The Save button hands every
 * state, the API and both controllers to launchSaveProfile. The flag in publicState marks the
 * header busy and disables Save, and a non-null regionState is shown as red text above the button.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PictureHeaderEditor
import com.belvalor.desktop.ui.components.PictureUpload
import com.belvalor.desktop.ui.components.PkTextArea
import com.belvalor.desktop.ui.components.UploadTexts
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.io.File
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.AppToggle
import com.belvalor.desktop.ui.components.DisplayRole

// The profile editor composable keeps the editable community fields and wires them
// to the picture header, text fields, toggles and the save action.
@Composable
internal fun profileEditor(chatModel: CommunityChatViewModel, appController: AppController) {
    val c = chatModel
    val ac = appController
    val container = ac.container
    val apiClient = container.apiClient
    val api = apiClient.api
    val scope = rememberCoroutineScope()
    // With no community loaded the composable returns early and draws nothing. The states below
    // are remembered without keys, so they keep their first values and are not reseeded if the
    // community object changes later.
    val community = c.community ?: return
    val nameState = remember { mutableStateOf(community.name) }
    // removePrefix strips one leading "@" only when it is present, so "@abc" becomes "abc" and
    // "abc" stays unchanged.
    val usernameState = remember { mutableStateOf(community.username.removePrefix("@")) }
    val descriptionState = remember { mutableStateOf(community.description) }

    val rulesState = remember { mutableStateOf(community.rules) }
    val isPrivateState = remember { mutableStateOf(community.isPrivate) }
    val showDescriptionState = remember { mutableStateOf(community.showDescription) }
    val showRulesState = remember { mutableStateOf(community.showRules) }

    // Both picked files start as null, meaning no new picture has been chosen. They are set
    // through pickAvatarFile and pickBannerFile and are later passed to launchSaveProfile.
    val avatarFileState = remember { mutableStateOf<File?>(null) }

    val bannerFileState = remember { mutableStateOf<File?>(null) }

    // This flag is passed to the header as busy and, while true, keeps the Save button disabled.
    // Nothing in this composable sets it directly; only the helpers it is handed to can change it.
    val publicState = remember { mutableStateOf(false) }

    val selectedCommunityState = remember { mutableStateOf<PictureUpload?>(null) }
    val ownerUploadState = remember { mutableStateOf<PictureUpload?>(null) }
    // A null value hides the red message below the toggles, and any non-null string is shown as it
    // is.
    val regionState = remember { mutableStateOf<String?>(null) }

    val bannerUrl = MediaUrlResolver.resolveMediaUrl(community.bannerUri)
    val bannerFile = bannerFileState.value
    val changeCoverLabel = container.pickByLanguage(
        ru = "Сменить обложку",
        en = "Change the cover",
        de = "Titelbild ändern"
    )
    // The avatar hint changes once either file state holds a file. With neither picked it asks for
    // a click on the avatar, and with at least one picked it says the new pictures are kept on
    // save.
    val hint = if (avatarFileState.value == null && bannerFileState.value == null) {
        container.pickByLanguage(
            ru = "Нажми на аватарку, чтобы сменить",
            en = "Click the avatar to change it",
            de = "Klick auf den Avatar, um ihn zu ändern"
        )
    } else {
        container.pickByLanguage(
            ru = "Новое сохранится по кнопке «Сохранить»",
            en = "New pictures are kept when you save",
            de = "Neue Bilder werden beim Speichern übernommen"
        )
    }
    val publicFlag = publicState.value
    val ownerUpload = ownerUploadState.value
    val selectedUpload = selectedCommunityState.value
    val uploadTexts = UploadTexts(
        sending = container.pickByLanguage(ru = "Загрузка", en = "Uploading", de = "Hochladen"),
        finishing = container.pickByLanguage(ru = "Обновляем…", en = "Updating…", de = "Aktualisieren…"),
        done = container.pickByLanguage(ru = "Готово", en = "Done", de = "Fertig"),
        failed = container.pickByLanguage(ru = "Не загрузилось", en = "Upload failed", de = "Hochladen fehlgeschlagen")
    )

    // The click handlers are remembered without keys. That works because they capture only the
    // remembered state holders, which stay the same object across recompositions.
    PictureHeaderEditor(
        coverUrl = bannerUrl,
        avatar = { size -> renderAvatarPane(avatarFileState.value, community, size) },
        coverLabel = changeCoverLabel,
        avatarLabel = hint,
        onAvatar = remember { { pickAvatarFile(avatarFileState) } },
        onCover = remember { { pickBannerFile(bannerFileState) } },
        coverFile = bannerFile,
        busy = publicFlag,
        coverUpload = ownerUpload,
        avatarUpload = selectedUpload,
        texts = uploadTexts
    )

    AppTextField(
        value = nameState.value,
        onValueChange = remember { { v: String -> setNameCapped(nameState, v) } },
        label = container.pickByLanguage(ru = "Название", en = "Name", de = "Name"),
        modifier = Modifier.fillMaxWidth()
    )
    AppTextField(
        value = usernameState.value,
        onValueChange = remember { { v: String -> setSlugFromInput(usernameState, v) } },
        label = container.pickByLanguage(ru = "Адрес", en = "Address", de = "Adresse"),
        modifier = Modifier.fillMaxWidth(),
        supportingText = container.pickByLanguage(
            ru = "От 3 до 10 латинских букв, цифр или _",
            en = "3 to 10 Latin letters, digits or _",
            de = "3 bis 10 lateinische Buchstaben, Ziffern oder _"
        )
    )
    AppText(
        text = container.pickByLanguage(ru = "Описание", en = "Description", de = "Beschreibung"),
        style = AppTypography.labelLarge
    )
    PkTextArea(
        value = descriptionState.value,
        onValueChange = remember { { v: String -> setBioCapped(descriptionState, v) } },
        placeholder = container.pickByLanguage(
            ru = "О чём это сообщество",
            en = "What this community is about",
            de = "Worum es in dieser Community geht"
        ),
        modifier = Modifier.fillMaxWidth()
    )
    AppText(
        text = container.pickByLanguage(ru = "Правила", en = "Rules", de = "Regeln"),
        style = AppTypography.labelLarge
    )
    PkTextArea(
        value = rulesState.value,
        onValueChange = remember { { v: String -> setDetailsCapped(rulesState, v) } },
        placeholder = container.pickByLanguage(
            ru = "Что здесь можно и нельзя",
            en = "What is and is not allowed here",
            de = "Was hier erlaubt ist und was nicht"
        ),
        modifier = Modifier.fillMaxWidth()
    )
    // Each toggle passes its own remembered state to its helper, and the notice lambda draws the
    // explanatory content under the switch.
    AppToggle(
        checked = isPrivateState.value,
        onCheckedChange = remember { { v: Boolean -> toggleJoinRequired(isPrivateState, v) } },
        notice = { renderPrivateNotice(container) }
    )
    AppToggle(
        checked = showDescriptionState.value,
        onCheckedChange = remember { { v: Boolean -> toggleInviteOnly(showDescriptionState, v) } },
        notice = { CollapsedSectionPreview(container) }
    )
    AppToggle(
        checked = showRulesState.value,
        onCheckedChange = remember { { v: Boolean -> toggleAutoApprove(showRulesState, v) } },
        notice = { CollapsedRulesPreview(container) }
    )
    // Reading the state into a local lets the null check smart-cast it, so AppText receives a
    // non-null String.
    val region = regionState.value
    if (region != null) {
        AppText(
            text = region,
            style = AppTypography.bodyMedium,
            color = AppColors.lightRed
        )
    }
    // The click lambda is rebuilt only when one of the listed keys changes. It reads the other
    // values through the state holders, so it always sees the current edits.
    AppButton(
        text = container.pickByLanguage(ru = "Сохранить", en = "Save", de = "Speichern"),
        onClick = remember(scope, api, community, chatModel, appController, container) {
            { launchSaveProfile(scope, publicState, regionState, api, community, nameState, descriptionState, usernameState, rulesState, isPrivateState, showDescriptionState, showRulesState, avatarFileState, bannerFileState, selectedCommunityState, ownerUploadState, c, ac, container) }
        },
        enabled = publicState.value.not() && nameState.value.isNotBlank(),
        height = 36.dp,
        role = DisplayRole.Primary
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * The pattern gives a two-digit day and month, a four-digit year, then 24-hour hours and minutes,
 * separated by dots, a space and a colon.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
