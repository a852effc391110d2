/*
 * Holds the observable state of a moderation screen and sends moderation requests through the API.
 * Mutating actions go through runBusy, which drops any call made while another is running. On
 * success it shows a localized toast and calls refresh, and on failure it toasts the error.
 * refresh reloads only the section that reportCategory selects, so the other lists keep their last
 * values, and stay null until first loaded. The email, twin-account and user-search lookups skip
 * the busy flag, so they can overlap with other work.
 */
package com.belvalor.desktop.app.moderation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.AdminStats
import com.belvalor.shared.data.network.AnnouncementRequest
import com.belvalor.shared.data.network.BanUserRequest
import com.belvalor.shared.data.network.BannedUsernameDto
import com.belvalor.shared.data.network.BannedUsernameRequest
import com.belvalor.shared.data.network.BulkReviewReportsRequest
import com.belvalor.shared.data.network.ContentItemDto
import com.belvalor.shared.data.network.ContentRejectRequest
import com.belvalor.shared.data.network.DecideAppealRequest
import com.belvalor.shared.data.network.DeleteTargetRequest
import com.belvalor.shared.data.network.DeleteWorldRequest
import com.belvalor.shared.data.network.ModerationAppeal
import com.belvalor.shared.data.network.ModerationPunishment
import com.belvalor.shared.data.network.ModerationReport
import com.belvalor.shared.data.network.ModerationUserEmail
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.RestrictionRequest
import com.belvalor.shared.data.network.ReviewReportRequest
import com.belvalor.shared.data.network.RoleRequest
import com.belvalor.shared.data.network.StaffUserItem
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.domain.model.ActivePunishment
import com.belvalor.shared.domain.model.TwinAccount
import com.belvalor.shared.domain.model.UserSuggestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModerationViewModel(private val container: AppController, private val scope: CoroutineScope) {
    /**
     * Both getters read through container on every access, so they follow whatever that container
     * holds at call time rather than a copy taken at construction.
     */
    private val session: AppViewModel get() = container.container
    internal val api: PickleApi get() = container.container.apiClient.api

    var reportCategory by mutableStateOf(ModerationSection.Reports)
    var reportStatus by mutableStateOf("pending")
    var searchQuery by mutableStateOf("")
    /**
     * Null means the section has not been loaded yet, which the screen can tell apart from an
     * empty result.
     */
    var reports by mutableStateOf<List<ModerationReport>?>(null); private set
    /**
     * refresh passes this set to ReportFilter.retainReportIds with each newly fetched reports
     * list, and bulkReviewReports clears it after a successful request.
     */
    var selectedIds by mutableStateOf<Set<Long>>(emptySet())
    var contentStatus by mutableStateOf("pending")
    var contentItems by mutableStateOf<List<ContentItemDto>?>(null); private set
    var punishments by mutableStateOf<List<ModerationPunishment>?>(null); private set
    var activePunishments by mutableStateOf<List<ActivePunishment>?>(null); private set
    var appeals by mutableStateOf<List<ModerationAppeal>?>(null); private set
    var sortOrder by mutableStateOf("newest")
    var staffUsers by mutableStateOf<List<StaffUserItem>?>(null); private set
    /**
     * This is the server's total, while staffUsers holds only the first page that refresh requests
     * (limit 50, offset 0).
     */
    var staffTotal by mutableStateOf(0L); private set
    var userQuery by mutableStateOf("")
    var userSuggestions by mutableStateOf<List<UserSuggestion>>(emptyList()); internal set
    var userEmail by mutableStateOf<ModerationUserEmail?>(null)
    var statsRange by mutableStateOf("30d")
    var stats by mutableStateOf<AdminStats?>(null); private set
    var bannedUsernames by mutableStateOf<List<BannedUsernameDto>?>(null); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set

    /**
     * This is an exact string match, so a role of "Admin" or "administrator" does not count.
     */
    val isAdmin: Boolean get() = container.user.role == "admin"
    /**
     * This is a getter, so each access picks the text for the current language.
     */
    private val localizedDone get() = session.pickByLanguage("Готово", "Done", "Erledigt")

    fun reviewReport(report: ModerationReport, status: String, note: String) =
        runBusy(localizedDone) { api.reviewModerationReport(report.id, ReviewReportRequest(status, note.trim())).requireSuccess() }

    fun bulkReviewReports(status: String) {
        // A snapshot of the selection is taken up front. With nothing selected, the method returns
        // without a request, a busy flag or a toast.
        val ids = selectedIds.toList()
        if (ids.isEmpty()) return
        runBusy(localizedDone) {
            api.bulkReviewModerationReports(BulkReviewReportsRequest(ids, status)).requireSuccess()
            // The selection is cleared only after the request succeeds, and before runBusy calls
            // refresh.
            selectedIds = emptySet()
        }
    }

    fun banReportTarget(report: ModerationReport, reason: String, duration: Long?) =
        runBusy(localizedDone) {
            // The report id is sent both in the path and inside the request body.
            api.banModerationReportTarget(report.id, BanUserRequest(reason.trim(), duration, report.id)).requireSuccess()
        }

    fun unbanUser(userId: String) = runBusy(localizedDone) { api.unbanModerationUser(userId).requireSuccess() }

    /**
     * The two requests run in sequence. If the freeze fails, the report is not touched. If the
     * freeze succeeds but resolving fails, the freeze stays in place and the user sees the failure
     * toast.
     */
    fun freezeAndResolve(report: ModerationReport, note: String) = runBusy(localizedDone) {
        api.freezeModerationUser(report.targetUserId, RestrictionRequest(note.trim(), 168)).requireSuccess()
        api.reviewModerationReport(report.id, ReviewReportRequest("resolved", note.trim())).requireSuccess()
    }

    /**
     * Resolving happens only after the deletion succeeds. A failed resolve leaves the target
     * deleted and the report still open.
     */
    fun deleteTargetAndResolve(report: ModerationReport, note: String) = runBusy(localizedDone) {
        deleteTarget(report.targetType, report.targetId, note)
        api.reviewModerationReport(report.id, ReviewReportRequest("resolved", note.trim())).requireSuccess()
    }

    private suspend fun deleteTarget(type: String, id: String, reason: String) {
        // "world" and "local_world" go to their own endpoints. Any other type string is passed as
        // is to the generic delete endpoint.
        when (type) {
            "world" -> api.deleteModerationGlobalServer(id, DeleteWorldRequest(reason.trim())).requireSuccess()
            "local_world" -> api.deleteModerationWorld(id, DeleteWorldRequest(reason.trim())).requireSuccess()
            else -> api.deleteModerationTarget(type, id, DeleteTargetRequest(reason.trim())).requireSuccess()
        }
    }

    /**
     * then() runs only when the deletion succeeds, inside the busy window and before the refresh.
     */
    fun deleteTargetThen(type: String, id: String, reason: String, then: () -> Unit = {}) =
        runBusy(localizedDone) { deleteTarget(type, id, reason); then() }

    fun banUsername(username: String, reason: String, duration: String, then: () -> Unit = {}) =
        runBusy(localizedDone) {
            // The name is trimmed and then one leading "@" is removed. For example, " @bob "
            // becomes "@bob" and then "bob". The duration is sent as a trimmed string.
            api.banUsername(BannedUsernameRequest(username.trim().removePrefix("@"), reason.trim(), duration.trim())).requireSuccess()
            then()
        }

    /**
     * Unlike banUsername, the name is sent here without trimming or removing "@".
     */
    fun unbanUsername(username: String) = runBusy(localizedDone) { api.unbanUsername(username).requireSuccess() }
    fun approveContent(item: ContentItemDto) = runBusy(localizedDone) { api.approveContent(item.id).requireSuccess() }
    fun rejectContent(item: ContentItemDto, reason: String) = runBusy(localizedDone) {
        api.rejectContent(item.id, ContentRejectRequest(reason.trim())).requireSuccess()
    }

    fun decideAppeal(appeal: ModerationAppeal, approve: Boolean, note: String) = runBusy(localizedDone) {
        // The decision is keyed by the appeal's banId, not by an id of the appeal itself.
        api.decideModerationAppeal(appeal.banId, DecideAppealRequest(approve, note.trim())).requireSuccess()
    }

    fun decideFreeze(punishment: ActivePunishment, approve: Boolean) = runBusy(localizedDone) {
        // Unlike decideAppeal, no note is passed here.
        api.decideFreezeAppeal(punishment.id, DecideAppealRequest(approve)).requireSuccess()
    }

    fun liftPunishment(punishment: ActivePunishment) = runBusy(localizedDone) {
        // The work is done by LiftActivePunishmentAction with this view model, so failures and the
        // refresh still go through runBusy.
        LiftActivePunishmentAction(punishment, this).runSuspend()
    }

    fun punishTarget(type: PunishmentType, userId: String, reason: String, durationHours: Long?, then: () -> Unit = {}) =
        runBusy(localizedDone) {
            // Every type acts on a user, so a blank id is rejected here before any request is
            // sent. error() throws inside runBusy, so the message reaches the user as a failure
            // toast.
            if (userId.isBlank()) error("Введите ник пользователя.")
            // then() runs only when the request succeeded, and before the refresh that runBusy
            // triggers.
            PunishUserAction(userId, type, this, reason.trim(), durationHours, then).runSuspend()
        }

    fun setUserRole(userId: String, role: String) =
        runBusy(localizedDone) { api.setUserRole(userId, RoleRequest(role)).requireSuccess() }

    fun fetchUserEmail(userId: String) {
        // This does not use the busy flag. A failure shows a toast and leaves the previous
        // userEmail in place.
        scope.launch {
            runCatching { api.moderationUserEmail(userId).requireData() }
                .onSuccess { userEmail = it }
                .onFailure { container.showToast(it.userFacingMessage(session.language)) }
        }
    }

    /**
     * Exceptions are not caught here, so a failed request reaches the caller.
     */
    suspend fun fetchTwinAccounts(userId: String): List<TwinAccount> =
        api.moderationTwins(userId).requireData()

    fun sendAnnouncement(title: String, message: String, actionUrl: String, actionLabel: String, onSent: () -> Unit) {
        // This method keeps its own busy guard instead of using runBusy, because the toast needs
        // the recipient count and no section refresh follows.
        if (busy) return
        busy = true
        scope.launch {
            runCatching {
                api.sendAnnouncement(
                    AnnouncementRequest(title.trim(), message.trim(), actionLabel.trim(), actionUrl.trim()),
                ).requireData()
            }.onSuccess { result ->
                container.showToast(session.pickByLanguage("Отправлено: ${result.recipients}", "Sent to ${result.recipients}", "Gesendet an ${result.recipients}"))
                // onSent runs before the announcement is fetched again, and only on success.
                onSent()
                container.fetchAnnouncement()
            }.onFailure { container.showToast(it.userFacingMessage(session.language)) }
            // busy is reset after either outcome, once the request has finished.
            busy = false
        }
    }

    fun search(query: String) {
        // The raw query is stored even when it is too short, so the text field keeps what the user
        // typed.
        userQuery = query
        // The length check uses the trimmed text. For example, " a " trims to "a", which has
        // length 1, so the suggestions are cleared and no search runs. The untrimmed query is
        // still the one passed to the action.
        if (query.trim().length < 2) {
            userSuggestions = emptyList()
            return
        }
        scope.launch { SearchUsersAction(query, this@ModerationViewModel).runSuspend() }
    }

    fun refresh() {
        // The old error is cleared before the request starts, so a stale message does not stay
        // visible during the reload.
        errorMessage = null
        scope.launch {
            runCatching {
                when (reportCategory) {
                    ModerationSection.Reports -> {
                        val list = api.moderationReports(reportStatus, searchQuery).requireData()
                        reports = list
                        // The selection is filtered against the list just fetched, so bulk actions
                        // use only the ids that ReportFilter.retainReportIds keeps.
                        selectedIds = ReportFilter.retainReportIds(selectedIds, list)
                    }
                    ModerationSection.Content -> contentItems = api.contentQueue(contentStatus).requireData()
                    ModerationSection.Punishments -> punishments = api.moderationPunishments().requireData()
                    ModerationSection.Active -> activePunishments = api.activePunishments().requireData()
                    ModerationSection.Appeals -> appeals = api.moderationAppeals().requireData()
                    ModerationSection.Users -> {
                        val result = api.moderationUsers(sortOrder, 50, 0).requireData()
                        staffUsers = result.items
                        staffTotal = result.total
                    }
                    ModerationSection.Stats -> stats = api.adminStats(range = statsRange).requireData()
                    ModerationSection.Usernames -> bannedUsernames = api.bannedUsernames().requireData()
                    // The announcement section has nothing to load.
                    ModerationSection.Announcement -> Unit
                }
            }.onFailure { errorMessage = it.userFacingMessage(session.language) }
        }
    }

    /**
     * A call made while busy is dropped without any message. Only a successful action triggers
     * refresh. refresh launches its own coroutine and busy is cleared right after that, so the
     * reload is not covered by the busy flag. A null successMessage skips the success toast.
     */
    private fun runBusy(successMessage: String?, action: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { action() }
                .onSuccess { successMessage?.let(container::showToast); refresh() }
                .onFailure { container.showToast(it.userFacingMessage(session.language)) }
            busy = false
        }
    }

    private companion object
}
