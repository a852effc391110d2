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
import com.belvalor.desktop.ui.feed.feedListWithFlags
import com.belvalor.shared.data.network.CommunityEvent
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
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
    // These holders are remembered, so they survive recomposition. The loader and the list builder
    // read and write them directly, not through return values.
    val upcoming = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val past = remember { mutableStateOf<List<CommunityEvent>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val canManage = remember { mutableStateOf(true) }
    val dialogOpen = remember { mutableStateOf(false) }

    val communityId = chat.communityId
    val editToken = chat.pendingEditCount

    // Keyed on the community id and the pending edit count, so the events are fetched again
    // whenever either one changes. Any other recomposition does not trigger a reload.
    LaunchedEffect(communityId, editToken) {
        loadCommunityEvents(
            api = api,
            viewModel = chat,
            upcoming = upcoming,
            past = past,
            loading = loading,
            appController = main,
            appViewModel = container,
            canManage = canManage,
        )
    }
    // One list state is shared by the LazyColumn and ListScrollbar, so both follow the same
    // scroll position.
    val listState = rememberLazyListState()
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
        // It is declared after the LazyColumn inside the Box, so it draws on top of the list,
        // aligned to the right edge.
        ListScrollbar(
            state = listState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }

    if (dialogOpen.isDialogOpen) {
        // Remembered so the dialog gets the same dismiss lambda on every recomposition.
        val close = remember { { dialogOpen.closeComposer() } }
        // The lambda is rebuilt only when one of these keys changes. The state holders it captures
        // are already remembered and stay the same objects.
        val refresh = remember(scope, api, chat, main, container) {
            { refreshEvents(scope, api, chat, upcoming, past, loading, main, container, canManage) }
        }
        NewEventDialog(
            chat,
            main = main,
            onClose = close,
            onDone = refresh,
        )
    }
}

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * If the timestamp cannot be parsed, this returns an empty string. Otherwise it is shown in the
 * system time zone as day.month.year hour:minute.
 */
internal fun formatTimestamp(raw: String): String =
    MessageFormatter.parseInstant(raw)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        .orEmpty()
