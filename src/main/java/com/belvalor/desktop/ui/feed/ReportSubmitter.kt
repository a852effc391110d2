/*
 * Reports a target through the controller's feed with the selected ids and draft, then shows a
 * toast and calls onDone, or stores a localized error.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.userFacingMessage

internal suspend fun submitReport(
	controller: AppController,
	targetId: String,
	targetType: String,
	selectedIds: MutableState<Set<String>>,
	draft: MutableState<String>,
	viewModel: AppViewModel,
	onDone: () -> Unit,
	errorText: MutableState<String?>,
	busy: MutableState<Boolean>,
) {
	runCatching {
		controller.postFeed.submitReport(targetId, targetType, selectedIds.value.toList(), draft.value)
	}
		.onSuccess {
			// The toast text is chosen by the view model from Russian, English and German
			// versions.
			controller.showToast(viewModel.pickByLanguage("Жалоба отправлена", "Report sent", "Meldung gesendet"))
			onDone()
		}
		.onFailure { error -> errorText.value = error.userFacingMessage(viewModel.language) }
	// Cleared whether the submission succeeded or failed.
	busy.value = false
}
