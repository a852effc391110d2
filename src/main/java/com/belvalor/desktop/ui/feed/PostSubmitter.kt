/*
 * Sends an edit of an existing post through the controller's feed using the current state values,
 * then calls onDone on success or stores an error message in the viewer's language.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.Post
import java.io.File

internal suspend fun submitPostEdit(
	controller: AppController,
	post: Post,
	text: MutableState<String>,
	attachmentFile: MutableState<File?>,
	loading: MutableState<Boolean>,
	onDone: () -> Unit,
	viewModel: AppViewModel,
	errorText: MutableState<String?>,
	busy: MutableState<Boolean>,
) {
	runCatching { controller.postFeed.updatePost(post.id, text.value, attachmentFile.value, loading.value) }
		.onSuccess { onDone() }
		.onFailure { error -> errorText.value = error.userFacingMessage(viewModel.language) }
	// Reset after success and failure alike.
	busy.value = false
}
