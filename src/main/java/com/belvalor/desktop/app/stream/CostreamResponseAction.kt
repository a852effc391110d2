/*
 * Answers one costream request by calling accept or decline on the owner's api, as chosen by the
 * accept flag. On success, every pending entry with that request id is dropped from the owner's
 * list. An accept then reloads the stream and passes it to syncCostream, but only if it is still
 * the current stream. Only a failed accept or decline call is shown as a toast.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.CostreamRequest
import com.belvalor.shared.domain.model.LiveStream

private class CostreamResponseAction(
    private val owner: StreamViewModel,
    private val stream: LiveStream,
    private val request: CostreamRequest,
    private val accept: Boolean,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            if (accept) owner.api.acceptCostream(stream.id, request.id).requireData() else owner.api.declineCostream(stream.id, request.id).requireData()
        }
        if (result.isSuccess) {
            owner.costreamRequests = owner.costreamRequests.filterNot { other -> other.id == request.id }
            if (accept) {
                // Reload the stream after accepting; a failure here is ignored and the local pause state is kept.
                runCatching { owner.api.stream(stream.id).requireData() }.onSuccess { patch ->
                    if (owner.currentStream?.id == patch.id) {
                        owner.currentStream = patch.copy(isPaused = owner.currentStream?.isPaused ?: patch.isPaused)
                        owner.syncCostream(patch)
                    }
                }
            }
        }
        // Only the accept or decline result is checked here, so a failed reload shows no toast.
        result.onFailure { error -> owner.host.showToast(error.userFacingMessage(owner.host.container.language)) }
    }
}
