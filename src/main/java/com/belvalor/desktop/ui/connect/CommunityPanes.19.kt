/*
 * Fetches a community's upcoming and past events into Compose state holders and launches the job
 * that creates a new event. Most of the other helpers read or write a single MutableState, so
 * callers can pass state around without touching `.value` directly. The text-change handlers cut
 * input to a maximum length before storing it. The two composables only forward their arguments to
 * EventsPane and EventCard.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.shared.data.network.CommunityEvent
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


    // Loads upcoming and past events; failures are reported to the user, loading is always cleared afterwards.
    internal suspend fun loadCommunityEvents(
        api: PickleApi,
        communityVm: CommunityChatViewModel,
        upcoming: MutableState<List<CommunityEvent>>,
        past: MutableState<List<CommunityEvent>>,
        canManage: MutableState<Boolean>,
        controller: AppController,
        appVm: AppViewModel,
        loading: MutableState<Boolean>
    ) {
        // Any exception from the network call or from requireData is routed to onFailure, so the
        // function itself returns normally.
        runCatching {
            val resp = api.communityEvents(communityVm.communityId)
            resp.requireData()
        }.onSuccess { data ->
            upcoming.value = data.upcoming ?: emptyList()
            past.value = data.past ?: emptyList()
            // The manage permission changes only after a successful load; after a failure the
            // earlier value stays in place.
            setManager(canManage, data.canManage)
        }.onFailure { e ->
            controller.showToast(e.userFacingMessage(appVm.language))
        }
        setLoading(loading, false)
    }

    @Composable
    private fun renderPanel(
        viewModel: CommunityChatViewModel,
        controller: AppController,
        modifier: Modifier
    ) {
        EventsPane(chat = viewModel, main = controller, modifier = modifier)
    }

    @Composable
    private fun renderEventCard(
        row: CommunityEvent,
        controller: AppController,
        isSelf: Boolean,
        isManager: Boolean,
        onEdit: () -> Unit,
        onRefresh: () -> Unit
    ) {
        EventCard(row, controller, isSelf, isManager, onEdit, onRefresh)
    }

    private fun launchCommunityRequest(
        body: String?,
        scope: CoroutineScope,
        appVm: AppViewModel,
        viewModel: CommunityChatViewModel,
        title: MutableState<String>,
        description: MutableState<String>,
        location: MutableState<String>,
        onCreated: () -> Unit,
        onDismiss: () -> Unit,
        error: MutableState<String?>
    ) {
        // Nothing to send when no request body was produced.
        body ?: return
        // The job is built inside the new coroutine and given that coroutine's own scope rather
        // than the outer one passed in.
        scope.launch {
            CreateCommunityEventJob(
                appVm,
                viewModel,
                body,
                title,
                description,
                location,
                onCreated,
                onDismiss,
                error
            ).invokeWithScope(this)
        }
    }

    private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun setShowCreateDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun setTitle(state: MutableState<String>, value: String) { state.value = value }

    private fun setName(state: MutableState<String>, value: String) { state.value = value }

    private fun setSummary(state: MutableState<String>, value: String) { state.value = value }

    private fun setDescription(state: MutableState<String>, value: String) { state.value = value }

    private fun setEventType(state: MutableState<String>, value: String) { state.value = value }

    private fun onTitleChange(state: MutableState<String>, value: String) {
        // Titles are capped at 100 UTF-16 characters, so pasting 150 characters keeps only the
        // first 100.
        setTitle(state, value.take(100))
    }

    private fun onNameChange(state: MutableState<String>, value: String) {
        // Unlike title, summary and description, the name is stored without a length limit.
        setName(state, value)
    }

    private fun onSummaryChange(state: MutableState<String>, value: String) {
        // Summaries are capped at 120 characters.
        setSummary(state, value.take(120))
    }

    private fun onDescriptionChange(state: MutableState<String>, value: String) {
        // Descriptions are capped at 1000 characters. Any text beyond the limit is dropped
        // silently, with no error shown.
        setDescription(state, value.take(1000))
    }

    private fun getManager(state: MutableState<Boolean>): Boolean = state.value

    private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

    private fun setManager(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getShowCreateDialog(state: MutableState<Boolean>): Boolean = state.value

    private fun getTitle(state: MutableState<String>): String = state.value

    private fun getName(state: MutableState<String>): String = state.value

    private fun getSummary(state: MutableState<String>): String = state.value

    private fun getDescription(state: MutableState<String>): String = state.value

    private fun getEventType(state: MutableState<String>): String = state.value

    /**
     * The pattern gives two-digit day and month, a four-digit year and a 24-hour clock.
     * DateTimeFormatter is immutable, so one shared instance can serve every call.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
