/*
 * Shows a borderless, transparent chat window that stays on top of other windows, and the chat
 * panel inside it. ChatOverlayWindow builds the window's position and size from saved settings or
 * defaults. It starts effects for repainting, for click-through mode, for keeping the window on
 * top and for saving its geometry. It then hosts OverlayPanel and a resize corner. The panel reads
 * opacity, click-through mode and the current chat session from main.chatOverlay and passes button
 * clicks back to it. When click-through mode is on, the window cannot take focus and both the
 * resize corner and the chat input are hidden.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.chat.OverlayChatInput
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.ListScrollbar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.LiveStreamSystemItem
import kotlinx.coroutines.delay
import java.awt.Cursor
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Парящее окно чата поверх игр. Начальные позиция и размер берутся из сохранённых настроек,
 * по умолчанию — у правого края экрана по центру.
 */
@Composable
fun ChatOverlayWindow(main: AppController, icon: Painter) {
    val container = main.container
    val ui = main.chatOverlay
    // Any of the four saved geometry values may be null. Position falls back as a pair, so a saved
    // X without a saved Y is ignored. Width and height fall back one at a time.
    val saved = container.settingsStore.settings
    val state =
        rememberWindowState(
            position =
                if (saved.overlayX != null && saved.overlayY != null) {
                    // The saved coordinates are treated as dp. They must be stored in the same
                    // unit that saveBounds receives.
                    WindowPosition(saved.overlayX.dp, saved.overlayY.dp)
                } else {
                    // With no saved position, the window is centred vertically against the right
                    // edge of the screen.
                    WindowPosition(Alignment.CenterEnd)
                },
            size =
                DpSize(
                    (saved.overlayWidth ?: 340).dp,
                    (saved.overlayHeight ?: 520).dp,
                ),
        )

    // The OS window title uses the same three-language pick as the panel header shown when there
    // is no stream.
    val title = container.pickByLanguage(ru = "Чат Pickle", en = "Pickle chat", de = "Pickle-Chat")
    // В режиме «мышь сквозь окно» окно не забирает фокус у игры.
    val focusable = !ui.isClickThrough()

    // The window is undecorated, so it has no system title bar. It can be moved only through the
    // header drag area and resized only through ResizeGrip. onCloseRequest is remembered per ui,
    // so each recomposition passes the same lambda, and it calls ui.reset(), the same action as
    // the header close button.
    androidx.compose.ui.window.Window(
        onCloseRequest = remember(ui) { { ui.reset() } },
        state = state,
        title = title,
        icon = icon,
        undecorated = true,
        transparent = true,
        resizable = true,
        focusable = focusable,
        alwaysOnTop = true,
    ) {
        // === repaint trigger ===
        LaunchedEffect(Unit) {
            // Calls repaint every 12 ms for 1500 rounds, about 18 seconds after the window content
            // first composes, and then stops. Any exception thrown by repaint is swallowed, so one
            // failed call does not end the loop.
            var i = 0
            while (i < 1500) {
                delay(12L)
                try {
                    window.repaint()
                } catch (_: Exception) {}
                i++
            }
        }

        // === применяем режим «мышь сквозь окно» к самому окну ===
        LaunchedEffect(ui.isClickThrough()) {
            // This effect is keyed on the click-through flag, so it runs again each time the mode
            // flips. It sets the AWT focusable state before handing the window and ui to
            // WindowSettingsApplier.
            window.focusableWindowState = !ui.isClickThrough()
            WindowSettingsApplier(this@Window, ui).invoke(this)
        }
        // Keyed on Unit, so it starts once for the window's lifetime and is cancelled only when
        // the window leaves composition.
        LaunchedEffect(Unit) { with(WindowTopmostLoop(this@Window)) { invokeWithScope() } }

        // === сохранение геометрии окна ===
        LaunchedEffect(state, block = WindowStateObserver(state, ui))

        // OverlayPanel fills the window. The grip is placed after it in the Box, so the grip is
        // drawn on top of the panel's bottom-right corner.
        Box(Modifier.fillMaxSize()) {
            // Окно перетаскивается за шапку панели.
            OverlayPanel(
                main,
                dragArea = { content -> WindowDraggableArea { content() } },
            )
            // In click-through mode the grip is removed entirely, so the window cannot be resized
            // until the mode is turned off.
            if (!ui.isClickThrough()) {
                ResizeGrip(state, Modifier.align(Alignment.BottomEnd))
            }
        }
    }
}

/** Уголок для растягивания окна; размер не меньше 240×220 dp. */
@Composable
private fun ResizeGrip(state: WindowState, modifier: Modifier) {
    // Drag amounts arrive in pixels while WindowState.size is in dp, so the density is read here
    // for the conversion.
    val localDensity = LocalDensity.current
    Box(
        modifier
            .size(16.dp)
            .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)))
            .pointerInput(Unit) {
                // Each drag event adds its delta to the current size. For example, at density 2 a
                // drag of 20 px right and 10 px down adds 10 dp and 5 dp, so 340×520 becomes
                // 350×525.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Consuming the change keeps the same drag from also reaching other pointer
                    // handlers below the grip.
                    val dx = with(localDensity) { dragAmount.x.toDp() }
                    val dy = with(localDensity) { dragAmount.y.toDp() }
                    // Each axis is clamped separately. Shrinking a 250 dp wide window by 30 dp
                    // gives 240 dp, not 220 dp, while the height still follows the drag.
                    state.size =
                        DpSize(
                            (state.size.width + dx).coerceAtLeast(240.dp),
                            (state.size.height + dy).coerceAtLeast(220.dp),
                        )
                }
            },
        contentAlignment = Alignment.BottomEnd,
    ) {
        // The 16 dp outer box is the hit area. Only the 7 dp amber square in the corner is drawn.
        Box(
            Modifier
                .padding(3.dp)
                .size(7.dp)
                .border(2.dp, AppColors.warningAmber.copy(alpha = 0.7f)),
        )
    }
}

/**
 * Содержимое оверлея: шапка с управлением, лента сообщений и поле ввода.
 * [dragArea] оборачивает шапку (в окне — область перетаскивания).
 */
@Composable
fun OverlayPanel(
    main: AppController,
    dragArea: @Composable (@Composable () -> Unit) -> Unit = { it() },
) {
    // By default dragArea just calls its content, so the panel can also be shown outside a window
    // with no drag behaviour.
    val container = main.container
    val ui = main.chatOverlay
    // Opacity is a percentage. A value of 80 gives alpha 0.8 for the panel background, 0.4 for the
    // header (alpha * 0.5) and 0.48 for the input background (alpha * 0.6).
    val alpha = ui.getOpacity() / 100f
    val background = Color(0xFF0B0F16).copy(alpha = alpha)
    // A null session selects the explanatory placeholder and leaves out both the message list and
    // the chat input.
    val chatSession = ui.findChatSession()

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .clip(AppAssets.cutMedium)
                .background(background)
                .border(
                    width = 1.dp,
                    color =
                        if (ui.isClickThrough()) {
                            // The border is dimmer in click-through mode, 0.35 against 0.60, as a
                            // visual cue for the mode.
                            AppColors.warningAmber.copy(alpha = 0.35f)
                        } else {
                            AppColors.warningAmber.copy(alpha = 0.60f)
                        },
                    shape = AppAssets.cutMedium,
                ),
    ) {
        // === header ===
        dragArea {
            // Inside the window this whole row is wrapped in the draggable area, so a press on the
            // empty title space moves the window. The title's weight(1f) pushes the buttons to the
            // right edge.
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .background(Color.Black.copy(alpha = alpha * 0.5f))
                        .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Индикатор живого эфира
                Box(
                    modifier =
                        Modifier.size(8.dp).clip(
                            AppAssets.cutSmall,
                        ).background(
                            if (chatSession != null && chatSession.stream.status == "live") {
                                AppColors.lightOrange
                            } else {
                                AppColors.successGreen
                            },
                        ),
                )
                Spacer(modifier = Modifier.width(6.dp))
                val titleText =
                    if (chatSession != null) {
                        // The viewer count is appended after a middle dot, for example "Stream
                        // chat · 42".
                        container.pickByLanguage(
                            ru = "Чат эфира",
                            en = "Stream chat",
                            de = "Stream-Chat",
                        ) +
                            " · " + chatSession.stream.viewerCount
                    } else {
                        container.pickByLanguage(
                            ru = "Чат Pickle",
                            en = "Pickle chat",
                            de = "Pickle-Chat",
                        )
                    }
                AppText(
                    text = titleText,
                    style =
                        AppTypography.bodySmall.copy(
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        ),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The minus and plus buttons only ask ui to adjust the value. The step size and
                // its limits are decided there, and the label between them shows the result as a
                // whole percent.
                AppIconButton(
                    icon = AppIcons.minus,
                    contentDescription =
                        container.pickByLanguage(
                            ru = "Прозрачнее",
                            en = "More see-through",
                            de = "Durchsichtiger",
                        ),
                    onClick = { ui.adjustOpacity(increase = false) },
                    size = 26.dp,
                    tint = Color.White,
                )
                AppText(
                    text = "${ui.getOpacity()}%",
                    style =
                        AppTypography.bodySmall.copy(
                            color = Color.White.copy(
                                alpha = 0.8f,
                            ),
                        ),
                    maxLines = 1,
                )
                AppIconButton(
                    icon = AppIcons.plus,
                    contentDescription =
                        container.pickByLanguage(
                            ru = "Плотнее",
                            en = "Less see-through",
                            de = "Weniger durchsichtig",
                        ),
                    onClick = { ui.adjustOpacity(increase = true) },
                    size = 26.dp,
                    tint = Color.White,
                )
                // Подсвечен, пока мышь проходит сквозь окно
                AppIconButton(
                    icon = AppIcons.lock,
                    contentDescription =
                        container.pickByLanguage(
                            ru = "Мышь сквозь окно (Ctrl+Alt+L)",
                            en = "Mouse through the window (Ctrl+Alt+L)",
                            de = "Maus durch das Fenster (Strg+Alt+L)",
                        ),
                    onClick = { ui.toggleClickThrough() },
                    size = 26.dp,
                    tint = if (ui.isClickThrough()) AppColors.warningAmber else Color.White,
                )
                // Same action as the window's onCloseRequest.
                AppIconButton(
                    icon = AppIcons.close,
                    contentDescription =
                        container.pickByLanguage(
                            ru = "Закрыть (Ctrl+Alt+C)",
                            en = "Close (Ctrl+Alt+C)",
                            de = "Schließen (Strg+Alt+C)",
                        ),
                    onClick = { ui.reset() },
                    size = 26.dp,
                    tint = Color.White,
                )
            }
        }

        // Подсказка, пока клики уходят в игру
        if (ui.isClickThrough()) {
            // Shown only while clicks pass through. It tells the user the keyboard shortcut,
            // because the lock button cannot be clicked in that mode.
            AppText(
                text =
                    container.pickByLanguage(
                        ru = "Мышь идёт в игру. Ctrl+Alt+L, чтобы писать в чат",
                        en = "The mouse goes to the game. Ctrl+Alt+L to write",
                        de = "Die Maus geht ins Spiel. Strg+Alt+L zum Schreiben",
                    ),
                style =
                    AppTypography.bodySmall.copy(
                        color = AppColors.warningAmber,
                    ),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                maxLines = 2,
            )
        }

        // This placeholder box takes weight(1f), the same slot the message list uses, so the
        // header stays at the top either way.
        if (chatSession == null) {
            // === нет эфира: поясняем, что это за окно ===
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    text =
                        container.pickByLanguage(
                            ru = "Чат появится здесь, когда начнётся твой эфир или откроешь чужой. Окно остаётся поверх игр, его можно двигать за верхнюю полосу и тянуть за края.",
                            en = "The chat shows here once your stream starts or you open someone's. The window stays over games; drag it by the top strip and stretch it by the edges.",
                            de = "Der Chat erscheint hier, sobald dein Stream startet oder du einen anderen öffnest. Das Fenster bleibt über Spielen; zieh es an der oberen Leiste und an den Rändern.",
                        ),
                    style =
                        AppTypography.bodyMedium.copy(
                            color = Color.White.copy(alpha = 0.85f),
                        ),
                )
            }
        } else {
            // === лента сообщений ===
            val chatItems = chatSession.chatItems
            // The list state is created only in this branch, so it is dropped when the session
            // becomes null.
            val overlayListState = rememberLazyListState()
            // Автопрокрутка, только если пользователь у конца списка (в пределах 3 элементов).
            val overlayShouldAutoScroll by remember {
                // If nothing is laid out yet, the list counts as being at the end. Otherwise the
                // check uses the last visible index: with 50 items it is true for index 47 or
                // higher, so index 46 no longer follows new messages.
                derivedStateOf {
                    val last = overlayListState.layoutInfo.visibleItemsInfo.lastOrNull()
                    if (last == null) {
                        true
                    } else {
                        last.index >= overlayListState.layoutInfo.totalItemsCount - 3
                    }
                }
            }
            // Keyed on the item count, so the effect runs when messages are added or removed, not
            // when an existing item changes. The near-end check is read at that moment.
            LaunchedEffect(chatItems.size) {
                if (overlayShouldAutoScroll && chatItems.isNotEmpty()) {
                    // Scrolls to the last index, not an offset, so the newest item is brought into
                    // view without animation.
                    overlayListState.scrollToItem(chatItems.lastIndex)
                }
            }
            Box(
                Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The empty-list text sits under the LazyColumn in the same Box. It stays visible
                // because the list draws nothing while it has no items.
                if (chatItems.isEmpty()) {
                    AppText(
                        text =
                            container.pickByLanguage(
                                ru = "Сообщений пока нет",
                                en = "No messages yet",
                                de = "Noch keine Nachrichten",
                            ),
                        style =
                            AppTypography.bodyMedium.copy(
                                color = Color.White.copy(alpha = 0.7f),
                            ),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = overlayListState,
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying by stableId keeps each item's identity when new messages arrive,
                    // which lets the list keep its scroll position.
                    items(chatItems, key = { it.stableId }) { item ->
                        when (item) {
                            is LiveStreamMessageItem ->
                                Column(Modifier.fillMaxWidth()) {
                                    // Names are white at 0.8 alpha, except the current user's own
                                    // messages, which are amber.
                                    AppText(
                                        text = item.message.authorDisplayName,
                                        style =
                                            AppTypography.bodySmall.copy(
                                                color =
                                                    if (item.message.authorUserId == chatSession.currentUserId) {
                                                        AppColors.warningAmber
                                                    } else {
                                                        Color.White.copy(alpha = 0.8f)
                                                    },
                                                fontWeight = FontWeight.SemiBold,
                                            ),
                                        maxLines = 1,
                                    )
                                    // Message text never fades below a tenth of its full strength.
                                    // At opacity 5 the alpha 0.05 is raised to 0.10, giving 0.092,
                                    // while at 100 it is 0.92.
                                    AppText(
                                        text = item.message.text,
                                        style =
                                            AppTypography.bodySmall.copy(
                                                color = Color.White.copy(alpha = 0.92f * alpha.coerceIn(0.10f, 1f)),
                                            ),
                                    )
                                }
                            is LiveStreamSystemItem ->
                                AppText(
                                    text = item.text,
                                    style =
                                        AppTypography.bodySmall.copy(
                                            color = Color.White.copy(alpha = 0.6f * alpha),
                                        ),
                                    maxLines = 1,
                                )
                            else -> Unit
                        }
                    }
                }
                // The scrollbar is drawn over the right edge of the list and shares its state, so
                // it tracks both manual scrolling and auto-scrolling.
                ListScrollbar(overlayListState, Modifier.align(Alignment.CenterEnd))
            }

            // Поле ввода — только когда окно принимает мышь
            if (!ui.isClickThrough()) {
                // The input gets the session and the controller, and its background follows panel
                // opacity through alpha * 0.6.
                OverlayChatInput(
                    chatSession,
                    main,
                    Color.Black.copy(alpha = alpha * 0.6f),
                )
            }
        }
    }
}
