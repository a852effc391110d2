/*
 * Helpers for a community settings screen: small composables draw localized labels and toggle
 * rows, input setters trim what the user types, and coroutine launchers call PickleApi to create
 * or delete invite links and to decide join requests. Screen state lives in MutableState holders
 * owned by the caller; the launchers write server results back into them, and loadInvites refills
 * the invite list after each change. Texts come from viewModel.pickByLanguage with arguments in
 * Russian, English, German order. Outcomes are reported as toasts through AppController.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityInvite
import com.belvalor.shared.data.network.CommunityJoinRequest
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.shared.data.network.CreateCommunityInviteRequest
import com.belvalor.shared.data.network.DecideCommunityJoinRequest
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.desktop.ui.components.AppToggle

    /**
     * Day and month are zero-padded to two digits and hours use the 24-hour clock, with dots
     * between date parts and a space before the time.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /**
     * Renders a fixed localized label in the body style and paleMint color; it reads no state
     * except the chosen language.
     */
    @Composable
    internal fun CollapsedSectionPreview(viewModel: AppViewModel) {
        AppText(
            text =
                viewModel.pickByLanguage(
                    "Показывать описание",
                    "Show the description",
                    "Beschreibung anzeigen",
                ),
            style = AppTypography.bodyMedium,
            color = AppColors.paleMint,
        )
    }

    /**
     * Same layout as CollapsedSectionPreview, differing only in the label text.
     */
    @Composable
    internal fun CollapsedRulesPreview(viewModel: AppViewModel) {
        AppText(
            text =
                viewModel.pickByLanguage(
                    "Показывать правила",
                    "Show the rules",
                    "Regeln anzeigen",
                ),
            style = AppTypography.bodyMedium,
            color = AppColors.paleMint,
        )
    }

    /**
     * Controlled toggle row: the checked state comes from value and is not stored here, so the
     * change callback must update the caller's state or the toggle will not move.
     */
    @Composable
    private fun line(
        value: Boolean,
        label: String,
        change: (Boolean) -> Unit,
    ) {
        AppToggle(
            checked = value,
            onCheckedChange = change,
            label = {
                AppText(
                    text = label,
                    style = AppTypography.bodyMedium,
                    color = AppColors.paleMint,
                )
            },
        )
    }

    // Keeps only the digits of the input, at most five of them.
    private fun updateDigitInput(
        value: String,
        state: MutableState<String>,
    ) {
        // Filtering runs before truncation, so "a1b2c3d4e5f6" becomes "12345" rather than losing
        // digits to the letters counted first.
        state.value = value.filter { it.isDigit() }.take(5)
    }

    private fun updateText(
        value: String,
        rules: MutableState<String>,
    ) {
        // Longer input is cut, not rejected: a 50-character paste keeps its first 40 characters,
        // counted as UTF-16 units.
        rules.value = value.take(40)
    }

    /**
     * Creates an invite for the current community, then reloads the list and shows a toast; any
     * exception from the call or from requireData is caught and shown instead of crashing the
     * scope.
     */
    private fun launchInviteAction(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        joinInvites: MutableState<List<CommunityInvite>>,
        busy: MutableState<Boolean>,
        controller: AppController,
        viewModel: AppViewModel,
    ) {
        coroutineScope.launch {
            // Raised before the request so the caller can disable the control while the coroutine
            // runs.
            busy.value = true
            runCatching {
                api.createCommunityInvite(chatModel.communityId, CreateCommunityInviteRequest("", "7d")).requireData()
            }
                .onSuccess {
                    // The reload finishes before the success toast, so the list already shows the
                    // new link when the message appears.
                    loadInvites(api, chatModel, joinInvites)
                    controller.showToast(
                        viewModel.pickByLanguage("Ссылка создана", "Link created", "Link erstellt"),
                    )
                }
                .onFailure { error ->
                    controller.showToast(
                        error.message ?: viewModel.pickByLanguage(
                            "Не удалось создать ссылку",
                            "Couldn't create the link",
                            "Link konnte nicht erstellt werden",
                        ),
                    )
                }
            // Reached after either branch, because runCatching keeps failures from skipping this
            // reset.
            busy.value = false
        }
    }

    /**
     * Runs synchronously on the caller's thread; the toast is shown right after the clipboard
     * write with no check of its result.
     */
    private fun copyInvite(
        clipboard: ClipboardManager,
        invite: CommunityInvite,
        controller: AppController,
        viewModel: AppViewModel,
    ) {
        clipboard.setText(AnnotatedString(invite.url))
        controller.showToast(
            viewModel.pickByLanguage(
                "Ссылка скопирована",
                "Link copied",
                "Link kopiert",
            ),
        )
    }

    /**
     * Deletes the invite and reloads the list inside one runCatching. loadInvites swallows its own
     * failures, so the success toast means the delete succeeded even if the reload did not. No
     * busy flag is touched here.
     */
    private fun launchRevokeAction(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        invite: CommunityInvite,
        joinInvites: MutableState<List<CommunityInvite>>,
        controller: AppController,
        viewModel: AppViewModel,
    ) {
        coroutineScope.launch {
            runCatching {
                api.deleteCommunityInvite(chatModel.communityId, invite.id).requireSuccess()
                loadInvites(api, chatModel, joinInvites)
            }
                .onSuccess {
                    controller.showToast(
                        viewModel.pickByLanguage(
                            "Ссылка отозвана",
                            "Link revoked",
                            "Link widerrufen",
                        ),
                    )
                }
                .onFailure { error ->
                    controller.showToast(
                        error.message ?: viewModel.pickByLanguage(
                            "Не удалось отозвать ссылку",
                            "Couldn't revoke the link",
                            "Link konnte nicht widerrufen werden",
                        ),
                    )
                }
        }
    }

    /**
     * Same delete and reload as launchRevokeAction, but silent: the result of runCatching is
     * discarded, so failures produce no toast and leave the list as it was.
     */
    private fun launchDeleteAction(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        invite: CommunityInvite,
        joinInvites: MutableState<List<CommunityInvite>>,
    ) {
        coroutineScope.launch {
            runCatching {
                api.deleteCommunityInvite(chatModel.communityId, invite.id).requireSuccess()
                loadInvites(api, chatModel, joinInvites)
            }
        }
    }

    /**
     * These accessors only read or write the caller's holder; a write through a setter makes
     * Compose recompose any reader of that state.
     */
    private fun getJoinInvites(state: MutableState<List<CommunityInvite>>): List<CommunityInvite> = state.value

    private fun setJoinInvites(
        state: MutableState<List<CommunityInvite>>,
        value: List<CommunityInvite>,
    ) {
        state.value = value
    }

    private fun getJoinInviteModal(state: MutableState<String>): String = state.value

    private fun setJoinInviteModal(
        state: MutableState<String>,
        value: String,
    ) {
        state.value = value
    }

    private fun getEditName(state: MutableState<String>): String = state.value

    private fun setEditName(
        state: MutableState<String>,
        value: String,
    ) {
        state.value = value
    }

    /**
     * Suspends in the caller's coroutine. On success the whole list is replaced; on failure the
     * old list stays and nothing is reported.
     */
    internal suspend fun loadInvites(
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        joinInvites: MutableState<List<CommunityInvite>>,
    ) {
        runCatching { api.communityInvites(chatModel.communityId).requireData() }
            .onSuccess { invites -> setJoinInvites(joinInvites, invites) }
    }

    private fun approveJoinRequest(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        request: CommunityJoinRequest,
        requestsState: MutableState<Any?>,
        progressState: MutableState<Any?>,
        controller: AppController,
        viewModel: AppViewModel,
    ) {
        // Approve and decline differ only in the flag passed as the last argument.
        decideJoinRequest(coroutineScope, api, chatModel, request, requestsState, progressState, controller, viewModel, true)
    }

    private fun declineJoinRequest(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        request: CommunityJoinRequest,
        requestsState: MutableState<Any?>,
        progressState: MutableState<Any?>,
        controller: AppController,
        viewModel: AppViewModel,
    ) {
        // Passing false sends a decline through the same request path as approval.
        decideJoinRequest(coroutineScope, api, chatModel, request, requestsState, progressState, controller, viewModel, false)
    }

    // Sends the decision, then reloads the pending requests; a failure is shown as a toast.
    private fun decideJoinRequest(
        coroutineScope: CoroutineScope,
        api: PickleApi,
        chatModel: CommunityChatViewModel,
        request: CommunityJoinRequest,
        requestsState: MutableState<Any?>,
        progressState: MutableState<Any?>,
        controller: AppController,
        viewModel: AppViewModel,
        approve: Boolean,
    ) {
        coroutineScope.launch {
            runCatching {
                // If requireSuccess throws, the reload and refresh below are skipped and the error
                // goes to the toast.
                api.decideCommunityJoinRequest(chatModel.communityId, request.userId, DecideCommunityJoinRequest(approve)).requireSuccess()
                // The holder is typed Any?, so it receives whatever requireData returns for the
                // pending requests, replacing the old value wholesale.
                requestsState.value = api.communityJoinRequests(chatModel.communityId).requireData()
                // Refreshes the chat model after the list update, so membership changes from an
                // approval can show up.
                chatModel.refresh()
            }.onFailure { controller.showToast(it.userFacingMessage(viewModel.language)) }
            // Cleared after both success and failure; this method never sets it to true, so the
            // caller must raise it before calling.
            progressState.value = false
        }
    }
