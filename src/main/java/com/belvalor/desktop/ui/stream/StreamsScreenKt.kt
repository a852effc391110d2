/*
 * Renders the desktop streams screen and its helpers. StreamsScreen loads the game catalogue once,
 * then polls live and upcoming streams every 20 seconds, keeping the results in remembered state.
 * It derives the category chips and the filtered list from that state, then lays everything out in
 * one lazy grid: a header, an optional error card, one StreamCard per live stream, an empty
 * placeholder and a scheduled block. Each PlannedRow in that block toggles a reminder through
 * ToggleReminderAction and passes the updated stream back through onUpdate, which swaps it into
 * the planned list.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.app.chat.MessageFormatter
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.common.ErrorCard
import com.belvalor.desktop.ui.servers.FilterChip
import com.belvalor.desktop.ui.components.PkFloatingImage
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.util.parseColorOrNull
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.LiveStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.SectionTitle
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

/**
 * Picks a display name by falling back through the other languages. English tries nameEn, then
 * nameRu; German tries nameDe, nameEn, then nameRu; every other language tries nameRu, then
 * nameEn. For example, German with a blank nameDe and nameEn "Chess" yields "Chess". The result is
 * blank only when every name in the chain is blank.
 */
fun localizedName(dto: StreamGameDto, language: AppLanguage): String = when (language) {
    AppLanguage.English -> dto.nameEn.ifBlank { dto.nameRu }
    AppLanguage.German -> dto.nameDe.ifBlank { dto.nameEn.ifBlank { dto.nameRu } }
    else -> dto.nameRu.ifBlank { dto.nameEn }
}

/**
 * Converts the parsed instant to the system default zone and shows day, month and time with no
 * year. For example, 14:05 UTC on 3 March in a UTC+2 zone gives "03.03 16:05". When parseInstant
 * yields null, the result is an empty string.
 */
fun formatStartTime(value: String?): String {
    val instant = MessageFormatter.parseInstant(value)
    return instant?.atZone(ZoneId.systemDefault())?.format(
        DateTimeFormatter.ofPattern("dd.MM HH:mm"),
    ).orEmpty()
}

/**
 * Holds all screen data in remembered state, so it survives recomposition but resets when the
 * screen leaves composition. The polling effect writes the state, and the grid below reads it.
 */
@Composable
fun StreamsScreen(appController: AppController) {
    val viewModel = appController.container
    val api = viewModel.apiClient.api

    var live by remember { mutableStateOf(emptyList<LiveStream>()) }
    var planned by remember { mutableStateOf(emptyList<LiveStream>()) }
    var games by remember { mutableStateOf(emptyList<StreamGameDto>()) }
    // An empty string means no category filter is applied, and the "All" chip shows as selected.
    var categoryFilter by remember { mutableStateOf("") }
    // Starts true and becomes false after the first polling round, whatever that round's outcome,
    // so the empty placeholder never flashes before any data has arrived.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the error card's retry to restart the polling loop.
    var reloadKey by remember { mutableStateOf(0) }

    // Runs once when the screen enters composition. Any failure is ignored and games stays empty,
    // so chips show the raw category ids and cards fall back to the default colour and no game
    // name.
    LaunchedEffect(Unit) {
        runCatching { api.streamGames() }
            .mapCatching { it.requireData() }
            .onSuccess { games = it }
    }

    // When either key differs at a recomposition, Compose cancels the running loop and starts a
    // new one, which fetches at once instead of waiting out the delay. The retry button bumps
    // reloadKey for exactly this reason.
    LaunchedEffect(reloadKey, appController.eventHandler.getReconnectAttempts()) {
        // The loop has no exit of its own and ends only when the effect is cancelled by a key
        // change or by leaving composition.
        while (true) {
            runCatching { api.streams(50, "live") }
                .mapCatching { it.requireData() }
                .onSuccess { live = it; error = null }
                .onFailure {
                    // An error is shown only when there is nothing to display. If an earlier poll
                    // filled live, a failed refresh keeps that stale list and shows no error. A
                    // later success clears the error.
                    if (live.isEmpty()) {
                        error = it.userFacingMessage(viewModel.language)
                    }
                }

            // Runs even when the live request failed. On failure, planned keeps its previous
            // value.
            runCatching { api.streams(50, "upcoming") }
                .mapCatching { it.requireData() }
                .onSuccess { planned = it }
            isLoading = false
            // A 20-second pause separates rounds. Cancellation during this delay stops the loop
            // cleanly.
            delay(20_000)
        }
    }

    // Recomputed only when the live list changes. Blank categories are dropped, and duplicates are
    // removed while keeping the order of first appearance.
    val categories = remember(live) { live.map { it.category }.filter { it.isNotBlank() }.distinct() }
    // Falls back to the full list when there is no filter, when there is at most one category
    // (chips hidden), or when the chosen category vanished after a refresh. For example, if "x" is
    // selected and the next poll has no stream in "x", every live stream is shown while
    // categoryFilter stays "x".
    val filtered = if (categoryFilter.isEmpty() || categories.size <= 1 || categoryFilter !in categories) live else live.filter { it.category == categoryFilter }

    Box(Modifier.fillMaxSize()) {
        // Adaptive columns fit as many 270dp-minimum cards as the width allows. The extra top
        // padding leaves room above the header.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(270.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, top = 56.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Spans the whole line so the header sits above the cards rather than in a grid cell.
            item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            AppText(viewModel.pickByLanguage("Эфиры", "Streams", "Streams"), AppTypography.titleLarge)
                            AppText(
                                if (live.isEmpty()) viewModel.pickByLanguage("Сейчас никто не в эфире", "Nobody is live right now", "Gerade ist niemand live")
                                else viewModel.pickByLanguage("Сейчас идёт: ${live.size}", "Live now: ${live.size}", "Jetzt live: ${live.size}"),
                                AppTypography.bodyMedium,
                            )
                        }
                        AppButton(
                            text = viewModel.pickByLanguage("Выйти в эфир", "Go live", "Live gehen"),
                            onClick = { appController.navigate(AppDestination.StudioDestination) },
                            height = 42.dp,
                        )
                    }
                    // Uses the same threshold as the filter rule above, so chips appear only when
                    // filtering can change the list.
                    if (categories.size > 1) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The empty key cannot collide with category keys, because blank
                            // categories were already filtered out.
                            item(key = "") {
                                FilterChip(
                                    text = viewModel.pickByLanguage("Все", "All", "Alle"),
                                    selected = categoryFilter.isEmpty(),
                                    onClick = { categoryFilter = "" },
                                )
                            }
                            // A category is matched to a game by id. If no game matches, the chip
                            // shows the raw category string.
                            items(categories, key = { it }) { category ->
                                val game = games.firstOrNull { it.id == category }
                                FilterChip(
                                    game?.let { localizedName(it, viewModel.language) } ?: category,
                                    selected = categoryFilter == category,
                                    onClick = { categoryFilter = category },
                                )
                            }
                        }
                    }
                }
            }

            if (error != null) {
                item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                    // Retry increments reloadKey, which restarts the polling effect.
                    ErrorCard(error!!, appController, onRetry = { reloadKey++ })
                }
            }

            // The "live" prefix keeps stream keys apart from the fixed keys "head", "error",
            // "empty" and "planned" in the same grid.
            items(filtered, key = { "live${it.id}" }) { stream ->
                val dto = games.firstOrNull { it.id == stream.category }
                StreamCard(stream, dto, appController)
            }

            // Checks live, not filtered, so the placeholder means nobody is streaming at all
            // rather than that nothing matched the filter.
            if (live.isEmpty() && !isLoading && error == null) {
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PkFloatingImage(AppIcons.planetImage, Modifier.height(96.dp), 3000)
                        AppText(
                            viewModel.pickByLanguage(
                                "Загляни позже или посмотри расписание",
                                "Come back later or check the schedule",
                                "Schau später wieder vorbei oder sieh in den Zeitplan",
                            ),
                            AppTypography.bodyMedium,
                        )
                    }
                }
            }

            // The whole schedule is a single full-width grid item. Its rows are composed eagerly
            // with forEach rather than lazily.
            if (planned.isNotEmpty()) {
                item(key = "planned", span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.fillMaxWidth().clip(AppAssets.cutLarge).background(AppColors.brandBlue)
                            .border(1.dp, AppColors.whiteOverlay8, AppAssets.cutLarge).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        SectionTitle(viewModel.pickByLanguage("Запланированные эфиры", "Scheduled streams", "Geplante Streams"))
                        // onUpdate replaces only the entry with the same id. The next polling
                        // round overwrites planned with server data anyway.
                        planned.forEach { item ->
                            PlannedRow(
                                item,
                                appController,
                                onUpdate = { updated ->
                                    planned = planned.map { if (it.id == updated.id) updated else it }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill with a small white square and a bold one-line label. The background defaults to
 * amber, and callers pass another colour for other states.
 */
@Composable
fun LiveBadge(text: String, modifier: Modifier = Modifier, color: Color = AppColors.warningAmber) {
    Row(
        modifier.clip(AppAssets.cutSmall).background(color).padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(Modifier.size(6.dp).background(Color.White))
        AppText(text, AppTypography.labelSmall.copy(fontWeight = FontWeight.Bold), color = Color.White, maxLines = 1)
    }
}

/**
 * One MutableInteractionSource feeds both hoverable and clickable, so the hover highlight and the
 * click share a state. indication = null suppresses the ripple. A click hands the stream to
 * appController.watchStream.
 */
@Composable
internal fun StreamCard(stream: LiveStream, dto: StreamGameDto?, appController: AppController) {
    val viewModel = appController.container
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Column(
        Modifier.fillMaxWidth().clip(AppAssets.cutLarge)
            .background(if (hovered) AppColors.darkSlate else AppColors.brandBlue)
            .border(1.dp, if (hovered) AppColors.whiteOverlay15 else AppColors.whiteOverlay8, AppAssets.cutLarge)
            .hoverable(interaction)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = interaction, indication = null) { appController.watchStream(stream) },
    ) {
        // Keeps a 16:9 area. Its background is the game's colour, or brandSky when dto is null or
        // its colour cannot be parsed.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .background(parseColorOrNull(dto?.color) ?: AppColors.brandSky),
            contentAlignment = Alignment.Center,
        ) {
            // Prefers the stream's own cover and falls back to the game cover. Without either, it
            // shows the game badge or, failing that, the author's first letter in upper case,
            // which is empty for an empty name.
            val cover = MediaUrlResolver.resolveMediaUrl(stream.coverUri) ?: MediaUrlResolver.resolveMediaUrl(dto?.cover)
            if (cover != null) {
                AsyncImage(model = cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                AppText(dto?.badge ?: stream.authorDisplayName.take(1).uppercase(), AppTypography.titleLarge, color = Color.White)
            }
            // A paused stream gets "PAUSED" text on a translucent light yellow badge. Otherwise
            // the badge reads "LIVE" on amber.
            val statusText = if (stream.isPaused) viewModel.pickByLanguage("ПАУЗА", "PAUSED", "PAUSE") else viewModel.pickByLanguage("В ЭФИРЕ", "LIVE", "LIVE")
            LiveBadge(
                statusText,
                Modifier.align(Alignment.TopStart).padding(8.dp),
                if (stream.isPaused) AppColors.lightYellow.copy(alpha = 0.9f) else AppColors.warningAmber,
            )
            // The viewer count sits top-right on a 65% black backdrop so it stays readable over
            // any cover image.
            Row(
                Modifier.align(Alignment.TopEnd).padding(8.dp).clip(AppAssets.cutSmall).background(Color.Black.copy(alpha = 0.65f))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PkIcon(AppIcons.eye, 13.dp, Color.White)
                AppText(stream.viewerCount.toString(), AppTypography.labelSmall, color = Color.White, maxLines = 1)
            }
        }
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // DefaultArtCache.resolveUrl receives both the avatar URI and the avatar id.
            AppAvatar(DefaultArtCache.resolveUrl(stream.authorAvatarUri, stream.authorAvatarId), stream.authorDisplayName, size = 38.dp)
            Column(Modifier.weight(1f)) {
                AppText(stream.title.ifBlank { viewModel.pickByLanguage("Без названия", "Untitled", "Ohne Titel") }, AppTypography.titleSmall, maxLines = 1)
                // The game name is appended after a middle dot only when a matching game was
                // found.
                AppText(
                    stream.authorDisplayName + (if (dto != null) " · ${localizedName(dto, viewModel.language)}" else ""),
                    AppTypography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Only the title column opens the stream. The reminder button is a separate target, so tapping it
 * does not also navigate.
 */
@Composable
private fun PlannedRow(stream: LiveStream, appController: AppController, onUpdate: (LiveStream) -> Unit) {
    val viewModel = appController.container
    val api = viewModel.apiClient.api
    // The scope belongs to this row's composition, so a reminder request still running is
    // cancelled if the row leaves composition.
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(38.dp).clip(AppAssets.cutMedium).background(AppColors.infoBlue.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) {
            PkIcon(AppIcons.clock, 18.dp, AppColors.infoBlue)
        }
        Column(
            Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    appController.watchStream(stream)
                },
        ) {
            AppText(stream.title.ifBlank { viewModel.pickByLanguage("Без названия", "Untitled", "Ohne Titel") }, AppTypography.titleSmall, maxLines = 1)
            // When scheduledAt cannot be parsed, formatStartTime returns an empty string and the
            // label ends with " · ".
            AppText(stream.authorDisplayName + " · " + formatStartTime(stream.scheduledAt), AppTypography.labelSmall, maxLines = 1)
        }
        // Authors see no reminder button on their own scheduled streams.
        if (appController.user.userId != stream.authorUserId) {
            AppButton(
                if (stream.reminded) viewModel.pickByLanguage("Напомню", "Reminder on", "Erinnerung an") else viewModel.pickByLanguage("Напомнить", "Remind me", "Erinnern"),
                onClick = {
                    // Toggles the reminder on the server and reports the updated stream back.
                    scope.launch { ToggleReminderAction(onUpdate, stream, api, appController, viewModel).runSuspend(this) }
                },
                role = if (stream.reminded) DisplayRole.Secondary else DisplayRole.Primary,
                height = 32.dp,
                compact = true,
            )
        }
    }
}

/**
 * Russian uses ProfileViewModel.pluralize with the three noun forms, English is singular only when
 * count is exactly 1, and German always uses "Zuschauer". For example, English with count 2 gives
 * "2 viewers".
 */
fun viewersLabel(count: Long, appController: AppController): String =
    appController.container.pickByLanguage(
        "$count ${ProfileViewModel.pluralize(count.toInt(), "зритель", "зрителя", "зрителей")}",
        "$count ${if (count == 1L) "viewer" else "viewers"}",
        "$count Zuschauer",
    )
