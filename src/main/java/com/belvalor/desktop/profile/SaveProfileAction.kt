/*
 * Saves the edited profile fields to the server inside a suspend call and reports the outcome. The
 * main update always runs first, and its result is replaced by the note update's result when that
 * second call is made. On success onSaved gets the final profile before onDone runs; on failure
 * errorState gets a localized message. saving is reset to false either way.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileNoteRequest
import com.belvalor.shared.data.network.UpdateProfileRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.UserProfile
import kotlinx.coroutines.CoroutineScope

class SaveProfileAction(
    private val api: PickleApi,
    private val currentProfile: UserProfile,
    private val displayName: MutableState<String>,
    private val handle: MutableState<String>,
    private val pronouns: MutableState<String>,
    private val note: MutableState<String>,
    private val onSaved: (UserProfile) -> Unit,
    private val onDone: () -> Unit,
    private val viewModel: AppViewModel,
    private val errorState: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    suspend fun runSave(scope: CoroutineScope) {
        val result = runCatching {
            // The display name is trimmed before sending and the handle gets an @ prefix, so "kai"
            // goes out as "@kai".
            var updated = api.updateMe(
                UpdateProfileRequest(
                    displayName = displayName.value.trim(),
                    username = "@${handle.value}",
                    bio = pronouns.value,
                ),
            ).requireData()
            // The profile note is only sent when it differs from the stored one.
            if (note.value != currentProfile.profileNote) {
                updated = api.updateProfileNote(ProfileNoteRequest(note.value)).requireData()
            }
            updated
        }
        result
            .onSuccess {
                onSaved(it)
                onDone()
            }
            .onFailure {
                errorState.value = it.userFacingMessage(viewModel.language)
            }
        // Runs after both branches, so the saving flag clears whether the save succeeded or
        // failed.
        saving.value = false
    }
}
