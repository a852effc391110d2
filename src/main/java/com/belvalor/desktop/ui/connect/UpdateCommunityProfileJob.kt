/*
 * Saves edits to a community profile. It uploads any chosen avatar file and then any chosen cover
 * file, and only then sends one update request with the trimmed text fields, the three switches
 * and the upload results. It then applies the returned community to the view model. Upload
 * progress is written into avatarProgress and coverProgress, ends as a done or failed marker, and
 * is cleared after a pause. busy is set to false once the request ends, whether it succeeded or
 * failed.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.components.PictureUpload
import com.belvalor.shared.data.network.Community
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.UpdateCommunityProfileRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class UpdateCommunityProfileJob(
    private val api: PickleApi,
    private val community: Community,
    private val profileFile: MutableState<File?>,
    private val avatarProgress: MutableState<PictureUpload?>,
    private val coverFile: MutableState<File?>,
    private val coverProgress: MutableState<PictureUpload?>,
    private val nameText: MutableState<String>,
    private val bioText: MutableState<String>,
    private val websiteText: MutableState<String>,
    private val linkText: MutableState<String>,
    private val isPublic: MutableState<Boolean>,
    private val allowPosts: MutableState<Boolean>,
    private val allowComments: MutableState<Boolean>,
    private val viewModel: CommunityChatViewModel,
    private val controller: AppController,
    private val appViewModel: AppViewModel,
    private val errorText: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        runCatching {
            // The uploads run one after the other. If either upload throws, the remaining steps
            // are skipped and onFailure runs.
            val fileUploader = FileUploader(api)
            // With no avatar file chosen, the result stays null and avatarProgress is not touched,
            // so the markers set later also leave it null.
            val uploadedAvatarUrl = profileFile.value?.let { file ->
                avatarProgress.value = PictureUpload(progress = 0f)
                fileUploader.uploadImage(file, "chat", onProgress = { progress -> setAvatarProgress(progress) })
            }
            val uploadedCoverUrl = coverFile.value?.let { file ->
                coverProgress.value = PictureUpload(progress = 0f)
                fileUploader.uploadImage(file, "chat", onProgress = { progress -> setCoverProgress(progress) })
            }
            api.updateCommunityProfile(
                community.id,
                UpdateCommunityProfileRequest(
                    name = nameText.value.trim(),
                    description = bioText.value.trim(),
                    username = websiteText.value,
                    avatarMediaId = uploadedAvatarUrl,
                    bannerMediaId = uploadedCoverUrl,
                    rules = linkText.value.trim(),
                    isPrivate = isPublic.value,
                    showDescription = allowPosts.value,
                    showRules = allowComments.value,
                ),
            ).requireData()
        }.onSuccess { updated ->
            viewModel.updateCommunity(updated)
            // The chosen files are cleared only after a successful save, so another save uploads
            // nothing unless new files are picked.
            profileFile.value = null
            coverFile.value = null
            controller.chat.refresh()
            controller.showToast(appViewModel.pickByLanguage("Сохранено", "Saved", "Gespeichert"))
            // The ?.let marks only slots where an upload was started; slots that stayed null
            // remain null.
            avatarProgress.value = avatarProgress.value?.let { PictureUpload(progress = null, done = true) }
            coverProgress.value = coverProgress.value?.let { PictureUpload(progress = null, done = true) }
        }.onFailure { e ->
            errorText.value = e.userFacingMessage(appViewModel.language)
            // The failed marker is also set on an avatar that uploaded fine when a later step
            // failed.
            avatarProgress.value = avatarProgress.value?.let { PictureUpload(progress = null, failed = true) }
            coverProgress.value = coverProgress.value?.let { PictureUpload(progress = null, failed = true) }
        }
        // busy turns false 1800 ms before the progress slots are cleared.
        busy.value = false
        // Leave the final upload status visible briefly before clearing it.
        delay(1800)
        // Both progress slots end as null after every run.
        avatarProgress.value = null
        coverProgress.value = null
    }

    // A finished upload (progress 1) shows no progress value.
    private fun setAvatarProgress(progress: Float) {
        // Each callback replaces the whole PictureUpload. For example, 0.5 stays 0.5, while 1.0 or
        // more becomes null.
        avatarProgress.value = PictureUpload(progress = progress.takeIf { it < 1f })
    }

    /**
     * Applies the same mapping as setAvatarProgress to the cover slot.
     */
    private fun setCoverProgress(progress: Float) {
        coverProgress.value = PictureUpload(progress = progress.takeIf { it < 1f })
    }
}
