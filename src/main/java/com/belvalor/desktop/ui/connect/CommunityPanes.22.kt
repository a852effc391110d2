/*
 * Holds the caller-owned state updaters and two small composables for a community profile editor.
 * Each setter writes one MutableState, truncating text to a fixed length or sanitizing the slug.
 * The file pickers replace a file only when the chooser returns one. launchSaveProfile bundles
 * every one of those states into an UpdateCommunityProfileJob run in a coroutine. renderAvatarPane
 * previews a locally picked avatar in place of the stored one.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppAvatar
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.MessageFormatter
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.LocalPicture
import com.belvalor.desktop.ui.components.PictureUpload
import com.belvalor.desktop.ui.feed.chooseFiles
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.PickleApi
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Profile editor helpers: length-capped text updates, the avatar and banner pickers, the save
// launcher, and the avatar and private-notice content.
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Only the first chosen file is kept. An empty result leaves the previous pick in place, so
 * cancelling the dialog does not clear an avatar that was already selected.
 */
internal fun pickAvatarFile(avatarFile: MutableState<File?>) {
    chooseFiles(multiple = false).firstOrNull()?.let { avatarFile.value = it }
}

/**
 * Follows the same rule as pickAvatarFile: a cancelled choice keeps the current banner file.
 */
internal fun pickBannerFile(bannerFile: MutableState<File?>) {
    chooseFiles(multiple = false).firstOrNull()?.let { bannerFile.value = it }
}

/**
 * Over-long input is truncated rather than rejected. Pasting 70 characters keeps the first 64,
 * counted as Kotlin chars.
 */
internal fun setNameCapped(name: MutableState<String>, value: String) {
    name.value = value.take(64)
}

/**
 * The slug is sanitized on every edit, so the field holds the sanitized text rather than the raw
 * keystrokes.
 */
internal fun setSlugFromInput(slug: MutableState<String>, value: String) {
    slug.value = MessageFormatter.sanitizeUsername(value)
}

/**
 * Truncates to 500 chars in the same way as the name.
 */
internal fun setBioCapped(bio: MutableState<String>, value: String) {
    bio.value = value.take(500)
}

/**
 * Truncates to 2,000 chars. The underscore is only a digit separator.
 */
internal fun setDetailsCapped(details: MutableState<String>, value: String) {
    details.value = value.take(2_000)
}

internal fun toggleJoinRequired(joinRequired: MutableState<Boolean>, value: Boolean) {
    joinRequired.value = value
}

internal fun toggleInviteOnly(inviteOnly: MutableState<Boolean>, value: Boolean) {
    inviteOnly.value = value
}

internal fun toggleAutoApprove(autoApprove: MutableState<Boolean>, value: Boolean) {
    autoApprove.value = value
}

// Marks the editor as saving, clears the previous error and saves in the background.
internal fun launchSaveProfile(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    actionState: MutableState<String?>,
    api: PickleApi,
    community: Community,
    name: MutableState<String>,
    bio: MutableState<String>,
    slug: MutableState<String>,
    details: MutableState<String>,
    joinRequired: MutableState<Boolean>,
    inviteOnly: MutableState<Boolean>,
    autoApprove: MutableState<Boolean>,
    avatarFile: MutableState<File?>,
    bannerFile: MutableState<File?>,
    avatarUpload: MutableState<PictureUpload?>,
    bannerUpload: MutableState<PictureUpload?>,
    viewModel: CommunityChatViewModel,
    controller: AppController,
    appViewModel: AppViewModel,
) {
    // isSaving is raised and the old error cleared before the coroutine starts, so the UI can
    // disable saving and hide a stale message in the same frame as the click.
    // UpdateCommunityProfileJob receives isSaving and actionState, so clearing the flag and reporting
    // a failure are left to it.
    isSaving.value = true
    actionState.value = null
    scope.launch {
        // The editor states are paired with the job's parameters by name: slug goes to
        // websiteText, details to linkText, and joinRequired, inviteOnly and autoApprove go to
        // isPublic, allowPosts and allowComments. Renaming either side needs this mapping updated.
        // invokeWithScope receives the launched coroutine's own scope.
        UpdateCommunityProfileJob(
            api = api,
            community = community,
            profileFile = avatarFile,
            avatarProgress = avatarUpload,
            coverFile = bannerFile,
            coverProgress = bannerUpload,
            nameText = name,
            bioText = bio,
            websiteText = slug,
            linkText = details,
            isPublic = joinRequired,
            allowPosts = inviteOnly,
            allowComments = autoApprove,
            viewModel = viewModel,
            controller = controller,
            appViewModel = appViewModel,
            errorText = actionState,
            busy = isSaving,
        ).invokeWithScope(this)
    }
}

@Composable
internal fun renderAvatarPane(avatarFile: File?, community: Community, size: Dp) {
    // A picked file wins over the stored avatar, so the new image is previewed before any save.
    if (avatarFile != null) {
        // Only this branch paints a teal background under the clipped shape, behind the local
        // picture.
        Box(
            modifier = Modifier
                .size(size)
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandTeal)
                .border(2.dp, AppColors.brandNavy, AppAssets.cutMedium),
            contentAlignment = Alignment.TopStart,
        ) {
            LocalPicture(
                file = avatarFile,
                modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        // Without a local file, the frame keeps the same size, clip and border but has no
        // background fill.
        Box(
            modifier = Modifier
                .size(size)
                .clip(AppAssets.cutMedium)
                .border(2.dp, AppColors.brandNavy, AppAssets.cutMedium),
            contentAlignment = Alignment.TopStart,
        ) {
            // The stored avatarUri is resolved to a loadable URL first. The community name is
            // passed alongside it.
            AppAvatar(
                url = MediaUrlResolver.resolveMediaUrl(community.avatarUri),
                name = community.name,
                size = size,
            )
        }
    }
}

@Composable
internal fun renderPrivateNotice(viewModel: AppViewModel) {
    // pickByLanguage selects one of the three fixed strings according to the view model's
    // language.
    AppText(
        text = viewModel.pickByLanguage(
            ru = "Закрытое: вступать по заявке или приглашению",
            en = "Private: join by request or invite",
            de = "Privat: Beitritt per Anfrage oder Einladung",
        ),
        style = AppTypography.bodyMedium,
        color = AppColors.paleMint,
    )
}
