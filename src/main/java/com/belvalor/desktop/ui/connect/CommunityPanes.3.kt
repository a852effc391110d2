/*
 * Shows a community's events as a scrollable list with a scrollbar and a dialog for creating new
 * events. EventsPane keeps the upcoming and past lists, the loading flag, the manage flag and the
 * dialog flag in remembered state. loadCommunityEvents receives these states, and buildEventsList
 * reads them to emit rows. The loader runs whenever the community id or the chat's
 * pendingEditCount changes, and again after the dialog reports completion. formatTimestamp turns a
 * raw timestamp into local day, month, year, hour and minute text.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.app.chat.MessageFormatter
import com.belvalor.shared.data.network.CommunityEvent
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.components.paneBackground

@Composable
fun EventsPane(
    chat: CommunityChatViewModel,
    main: AppController,
    modifier: Modifier,
) {
    val container = main.container
    val api = container.apiClient.api
    val scope: CoroutineScope = rememberCoroutineScope()
    val upcoming = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val past = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    // Starts true, so the new-event button is emitted until this state changes; the loader is
    // given this state together with the lists.
    val canManage = remember { mutableStateOf(true) }
    val dialogOpen = remember { mutableStateOf(false) }

    val communityId = chat.communityId
    val editToken = chat.pendingEditCount

    // Keying on both values restarts the load when the user switches community or when
    // pendingEditCount changes, and Compose cancels the previous run of the effect on restart.
    LaunchedEffect(communityId, editToken) {
        loadCommunityEvents(
            api = api,
            communityVm = chat,
            upcoming = upcoming,
            past = past,
            loading = loading,
            controller = main,
            appVm = container,
            canManage = canManage,
        )
    }
    // One list state is shared by the LazyColumn and ListScrollbar, so both follow the same
    // scroll position.
    val listState = rememberLazyListState()
    // The Box stacks the scrollbar over the list, aligned to the end edge, instead of placing it
    // beside the list.
    Box(modifier = modifier.fillMaxWidth().paneBackground()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            buildEventsList(
                loading = loading,
                appViewModel = container,
                dialogOpen = dialogOpen,
                upcoming = upcoming,
                past = past,
                canManage = canManage,
                appController = main,
                scope = scope,
                api = api,
                viewModel = chat,
                list = this,
            )
        }
        ListScrollbar(
            state = listState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }

    // The dialog is composed outside the Box and exists only while the flag is true, so closing it
    // drops its composition.
    if (dialogOpen.value) {
        // Remembering the lambdas keeps the same callback instances across recompositions while
        // the dialog stays open.
        val close = remember { { dialogOpen.value = false } }
        // The reload runs from a callback rather than from an effect, so it is launched in the
        // pane's scope. The trailing Unit makes the lambda return Unit instead of the Job.
        val refresh = remember(scope, api, chat, main, container) {
            { scope.launch { loadCommunityEvents(api, chat, upcoming, past, canManage, main, container, loading) }; Unit }
        }
        NewEventDialog(
            chat,
            main = main,
            onClose = close,
            onDone = refresh,
        )
    }
}

// The rows of the events list: a new-event button for managers, upcoming events, then past ones.
private fun buildEventsList(
    loading: MutableState<Boolean>,
    appViewModel: AppViewModel,
    dialogOpen: MutableState<Boolean>,
    upcoming: MutableState<List<CommunityEvent>>,
    past: MutableState<List<CommunityEvent>>,
    canManage: MutableState<Boolean>,
    appController: AppController,
    scope: CoroutineScope,
    api: PickleApi,
    viewModel: CommunityChatViewModel,
    list: LazyListScope,
) {
    // The loading bar is added above the rows, so rows that are already loaded stay visible during
    // a reload.
    if (loading.value) list.item { loadingBar() }
    if (canManage.value) {
        list.item {
            AppButton(appViewModel.pickByLanguage("Новое событие", "New event", "Neues Event"), { dialogOpen.value = true }, compact = true)
        }
    }
    // Checking loading first keeps the "no events" text from showing while the first load is still
    // running.
    if (!loading.value && upcoming.value.isEmpty() && past.value.isEmpty()) {
        list.item { AppText(appViewModel.pickByLanguage("Событий пока нет", "No events yet", "Noch keine Events"), AppTypography.bodyMedium) }
    }
    // Upcoming rows get the mutable list and loading states, so they can change the data. Past
    // rows get only their list and the controller.
    val upcomingRows = EventItemContent(upcoming.value, appController, scope, api, viewModel, appViewModel, canManage, upcoming, past, loading)
    list.items(upcoming.value.size, key = { upcoming.value[it].id }) { upcomingRows.renderItem(this, it) }
    if (past.value.isNotEmpty()) {
        list.item { showSectionLabel(appViewModel.pickByLanguage("Прошедшие", "Past", "Vergangen")) }
    }
    val pastRows = CommunityEventItem(past.value, appController)
    // Past keys carry a "past" prefix, so an event id that appears in both lists does not produce
    // a duplicate LazyColumn key.
    list.items(past.value.size, key = { "past" + past.value[it].id }) { pastRows.renderItem(this, it) }
}

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * If parseInstant returns null, the chain short-circuits and orEmpty yields an empty string.
 * Otherwise the instant is shifted into the system time zone and formatted with two-digit day and
 * month and a 24-hour clock.
 */
internal fun formatTimestamp(raw: String): String =
    MessageFormatter.parseInstant(raw)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        .orEmpty()
