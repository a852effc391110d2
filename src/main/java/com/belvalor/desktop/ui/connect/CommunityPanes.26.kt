/*
 * Lets the user resolve or dismiss community reports and keeps the shown report list current.
 * resolveReport and dismissReport differ only in the status string they pass to reviewReport,
 * which sends it for the view model's community and, on success, calls loadReports. loadReports
 * fetches the community's reports into the caller-owned reportsState. Both paths run in coroutines
 * on the caller's scope and show any thrown error as a toast in the app's language.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityReportReviewRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.CommunityReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter

/**
 * Pattern with two-digit day and month, four-digit year and 24-hour time.
 */
private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

internal fun resolveReport(
    scope: CoroutineScope,
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    report: CommunityReport,
    reportsState: MutableState<List<CommunityReport>?>,
    appController: AppController,
    appViewModel: AppViewModel
) {
    // The status string goes into the review request unchanged.
    reviewReport(scope, api, viewModel, report, reportsState, appController, appViewModel, "resolved")
}

internal fun dismissReport(
    scope: CoroutineScope,
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    report: CommunityReport,
    reportsState: MutableState<List<CommunityReport>?>,
    appController: AppController,
    appViewModel: AppViewModel
) {
    reviewReport(scope, api, viewModel, report, reportsState, appController, appViewModel, "dismissed")
}

// Sends the review status for a report and reloads the list when it succeeds.
private fun reviewReport(
    scope: CoroutineScope,
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    report: CommunityReport,
    reportsState: MutableState<List<CommunityReport>?>,
    appController: AppController,
    appViewModel: AppViewModel,
    status: String
) {
    // Returns at once; the outcome is handled inside the coroutine.
    scope.launch {
        runCatching {
            api.reviewCommunityReport(
                viewModel.communityId,
                report.id,
                CommunityReportReviewRequest(status)
            ).requireSuccess()
        }.onSuccess {
            // Reloads the whole list from the server instead of editing it locally, so the
            // reviewed report's new state comes from the server.
            loadReports(scope, api, viewModel, reportsState, appController, appViewModel)
        }.onFailure { error ->
            appController.showToast(error.userFacingMessage(appViewModel.language))
        }
    }
}

/**
 * On failure reportsState keeps its previous value, which may still be null.
 */
internal fun loadReports(
    scope: CoroutineScope,
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    reportsState: MutableState<List<CommunityReport>?>,
    appController: AppController,
    appViewModel: AppViewModel
) {
    scope.launch {
        runCatching {
            // Anything thrown here, by the call or by requireData, goes to onFailure.
            api.communityReports(viewModel.communityId).requireData()
        }.onSuccess { reports ->
            reportsState.value = reports
        }.onFailure { error ->
            appController.showToast(error.userFacingMessage(appViewModel.language))
        }
    }
}
