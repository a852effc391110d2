/*
 * Fetches a preview for an invite code that has already been parsed. On success it stores the
 * preview and replaces the input text with the bare code. On failure it stores the error's
 * localized message instead. Either way, the loading flag is cleared at the end.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.CommunityInvitePreview
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage

/**
 * Resolves an invite code into a preview and keeps the resolved code as the input text.
 */
private object InvitePreviewJob {
    suspend fun run(
        api: PickleApi,
        reference: InviteLinkParser.InviteReference.Code,
        preview: MutableState<CommunityInvitePreview?>,
        inputText: MutableState<String>,
        appViewModel: AppViewModel,
        errorText: MutableState<String?>,
        loading: MutableState<Boolean>,
    ) {
        runCatching {
            api.communityInvitePreview(reference.code).requireData()
        }.onSuccess { communityPreview ->
            preview.value = communityPreview
            // A pasted link such as "…/invite/abc-1?x" is replaced in the field by just "abc-1".
            inputText.value = reference.code
        }.onFailure { error ->
            errorText.value = error.userFacingMessage(appViewModel.language)
        }
        loading.value = false
    }
}
