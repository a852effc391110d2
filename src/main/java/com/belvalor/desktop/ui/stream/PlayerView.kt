/*
 * Builds the Compose pieces of a video player around a MediaPlayer: a canvas that draws the
 * current frame, an area whose controls hide after a pause in mouse activity, a clickable and
 * draggable slider, status and quality widgets, and a full-window overlay that ties them together
 * for one VideoRequest. The overlay owns its own player for the lifetime of the request and closes
 * it on dispose. While the overlay is shown, it mutes the live session's player and restores that
 * player's mute flag when it closes. Frames reach the screen through player.converter, and the
 * controls change state only through MediaPlayer methods and properties.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.VideoRequest
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.desktop.media.PlaybackState
import com.belvalor.desktop.media.WaveformBars
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.IconPaths
import com.belvalor.desktop.ui.components.loadingBar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.delay
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkMenuItem
import com.belvalor.desktop.ui.components.PkOverlay
import com.belvalor.desktop.ui.components.PkPointMenu
import com.belvalor.desktop.ui.theme.AppAssets

/** Холст кадра плеера; [crop] передаётся в отрисовку кадра. */
@Composable
fun VideoCanvas(player: MediaPlayer, modifier: Modifier = Modifier, crop: Boolean = false) {
    Canvas(modifier) {
        // Чтение счётчика кадров подписывает холст на перерисовку при каждом новом кадре.
        player.converter.timestamp
        // Drawing goes through the native canvas because the converter paints the frame itself,
        // given the current canvas size in pixels and the crop flag.
        drawIntoCanvas { canvas ->
            player.converter.drawFitted(canvas.nativeCanvas, size.width, size.height, crop)
        }
    }
}

/**
 * Контейнер кадра и элементов управления. Контролы показываются при движении/входе мыши,
 * прячутся через 2.8с без активности или при уходе мыши.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ControlsArea(
    modifier: Modifier = Modifier,
    onDoubleClick: () -> Unit = {},
    onClick: () -> Unit = {},
    picture: @Composable BoxScope.() -> Unit,
    controls: @Composable BoxScope.() -> Unit,
) {
    // Each increment gives the LaunchedEffect a new key, which cancels the running delay and
    // starts a fresh one; moves at 0s and 2s therefore hide the controls at 4.8s.
    var interact by remember { mutableStateOf(0) }
    // Starts true, so the first run of the effect shows the controls for 2.8s after the area first
    // appears.
    var visible by remember { mutableStateOf(true) }
    LaunchedEffect(interact) {
        visible = true
        delay(2_800)
        visible = false
    }
    Box(
        modifier
            .background(Color.Black)
            .onPointerEvent(PointerEventType.Move) { interact += 1 }
            .onPointerEvent(PointerEventType.Enter) { interact += 1 }
            .onPointerEvent(PointerEventType.Exit) { visible = false }
            .pointerInput(Unit) {
                // Because a double-tap handler is set, a single tap is reported only once the
                // double-tap window has passed.
                detectTapGestures(onDoubleTap = { onDoubleClick() }, onTap = { onClick() })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The picture is always drawn, and the controls are composed after it so they lie on top.
        picture()
        if (visible) controls()
    }
}

/** Кнопка плеера. */
@Composable
fun PlayerButton(icon: IconPaths, label: String, onClick: () -> Unit, filled: Boolean = false) {
    AppIconButton(icon = icon, contentDescription = label, onClick = onClick, size = 34.dp, tint = Color.White, filled = filled)
}

/** Регулятор громкости: кнопка mute/unmute и полоса громкости. */
@Composable
fun VolumeControl(player: MediaPlayer, labelMute: String, labelUnmute: String) {
    // The icon looks muted when either the flag is set or the volume is zero, but the label and
    // the click follow only isMuted; toggling leaves the volume value as it was.
    PlayerButton(
        if (player.isMuted || player.volume == 0f) AppIcons.volumeX else AppIcons.volume2,
        if (player.isMuted) labelUnmute else labelMute,
        { player.isMuted = !player.isMuted },
    )
    // While muted the bar shows 0; choosing a point sets the volume and clears mute, so with
    // volume 0.7 while muted, a tap at 40% gives volume 0.4, unmuted.
    Bar(if (player.isMuted) 0f else player.volume, Modifier.width(86.dp)) {
        player.volume = it
        player.isMuted = false
    }
}

/** Тонкая полоса, кликабельная и перетаскиваемая; отдаёт долю ширины в [onChange]. */
@Composable
fun Bar(fraction: Float, modifier: Modifier = Modifier, onChange: (Float) -> Unit) {
    var width by remember { mutableStateOf(1f) }
    Box(
        modifier
            .height(20.dp)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                // The tap x is divided by the bar width in pixels; on an 86-pixel-wide bar, x=43
                // gives 0.5.
                detectTapGestures { onChange((it.x / size.width).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                width = size.width.toFloat()
                // Every drag step reports the pointer position, so the value follows the pointer,
                // and positions past either end clamp to 0 or 1.
                detectDragGestures { change, _ -> onChange((change.position.x / size.width).coerceIn(0f, 1f)) }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The grey track spans the full width, and the amber fill over it spans the clamped
        // fraction.
        Box(Modifier.fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.3f)))
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(AppColors.warningAmber))
    }
}

/** Полноэкранный просмотр видео поверх окна; на время показа основной плеер заглушается. */
@Composable
internal fun VideoOverlay(request: VideoRequest, main: AppController, onClose: () -> Unit) {
    val appVm = main.container
    // A new player is created only when the request changes, and the DisposableEffect below closes
    // it.
    val player = remember(request) { MediaPlayer(false) }
    val rootFocus = remember { FocusRequester() }
    // The URL is loaded first, then focus goes to the root box so Escape and Space reach it; any
    // failure of requestFocus is swallowed by runCatching.
    LaunchedEffect(request) {
        player.load(request.url)
        runCatching { rootFocus.requestFocus() }
    }
    DisposableEffect(request) {
        // live is null when there is no live session, and then nothing is muted or restored.
        val live = main.liveSession?.mediaPlayer
        val wasMuted = live?.isMuted
        live?.isMuted = true
        onDispose {
            player.close()
            // Restores the mute flag saved before muting; if live was unmuted, it is unmuted again
            // after the overlay closes.
            if (live != null) live.isMuted = wasMuted == true
        }
    }
    PkOverlay(onClose) {
        Box(
            Modifier.fillMaxSize().padding(32.dp)
                .focusRequester(rootFocus)
                .focusable()
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key; other keys and all key-up events pass on to
                    // other handlers.
                    when (ev.key) {
                        Key.Escape -> {
                            onClose()
                            true
                        }
                        Key.Spacebar -> {
                            player.togglePause()
                            true
                        }
                        else -> false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // A click anywhere on the picture toggles pause, the same action as the Space key.
            ControlsArea(
                Modifier.fillMaxSize().clip(AppAssets.cutLarge),
                onClick = { player.togglePause() },
                picture = {
                    // Превью показывается, пока не отрисован ни один кадр.
                    if (player.converter.frameWidth == 0 && request.thumbnail != null) {
                        // The canvas is composed after the thumbnail, so the frame draws over it
                        // once frames arrive.
                        AsyncImage(request.thumbnail, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                    VideoCanvas(player, Modifier.fillMaxSize())
                    PlayerStatus(player, main, Modifier.align(Alignment.Center))
                },
                controls = {
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(8.dp).clip(AppAssets.cutSmall).background(Color.Black.copy(alpha = 0.6f))
                    ) {
                        PlayerButton(AppIcons.close, appVm.pickByLanguage("Закрыть", "Close", "Schließen"), onClose)
                    }
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The pause icon shows while playing or buffering, and the play icon shows
                        // otherwise; the label stays "Pause" in every state.
                        PlayerButton(
                            if (player.state == PlaybackState.Playing || player.state == PlaybackState.Buffering) AppIcons.pause else AppIcons.play,
                            appVm.pickByLanguage("Пауза", "Pause", "Pause"), { player.togglePause() }, filled = true,
                        )
                        AppText(WaveformBars.formatDuration(player.position.toInt()), style = AppTypography.labelLarge, color = Color.White, maxLines = 1)
                        val total = player.duration
                        // The fraction is position over duration, so position 30 of 120 gives
                        // 0.25; a duration of zero or less shows 0 rather than dividing by it.
                        // seek receives the chosen fraction from 0 to 1.
                        Bar((if (total > 0) player.position.toFloat() / total else 0f), Modifier.weight(1f)) { player.seek(it) }
                        AppText(WaveformBars.formatDuration(total.toInt()), style = AppTypography.labelLarge, color = Color.White, maxLines = 1)
                        VolumeControl(player, appVm.pickByLanguage("Выключить звук", "Mute", "Stumm"), appVm.pickByLanguage("Включить звук", "Unmute", "Ton an"))
                    }
                },
            )
        }
    }
}

/** Плашка состояния плеера: подключение, загрузка или ошибка; в остальных состояниях ничего не рисует. */
@Composable
fun PlayerStatus(player: MediaPlayer, main: AppController, modifier: Modifier = Modifier) {
    val appVm = main.container
    // Any state not listed returns before the Column is composed, so the status box is absent
    // while playing or paused.
    val text = when (player.state) {
        PlaybackState.Connecting -> appVm.pickByLanguage("Подключаюсь…", "Connecting…", "Verbinde…")
        PlaybackState.Buffering -> appVm.pickByLanguage("Загрузка…", "Loading…", "Laden…")
        PlaybackState.Failed -> appVm.pickByLanguage("Не удалось открыть видео", "Could not open the video", "Video konnte nicht geöffnet werden")
        else -> return
    }
    Column(
        modifier.clip(AppAssets.cutLarge).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The loading bar appears only for Connecting and Buffering; a failure shows text alone.
        if (player.state != PlaybackState.Failed) {
            loadingBar(modifier = Modifier.width(110.dp))
        }
        AppText(text, style = AppTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = Color.White, maxLines = 1)
    }
}

/** Выбор качества: показывается, только если вариантов хотя бы два. */
@Composable
fun QualityButton(player: MediaPlayer, main: AppController) {
    val appVm = main.container
    // With fewer than two qualities there is nothing to choose, so the button is not shown.
    if (player.qualities.size < 2) return
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // A preferred quality of 720 gives "720p"; with no preference the label is the Auto text,
        // followed by the current quality when it is positive, for example "Auto 1080p".
        val qLabel = player.preferredQuality?.let { "${it}p" }
            ?: (appVm.pickByLanguage("Авто", "Auto", "Auto") + if (player.currentQuality > 0) " ${player.currentQuality}p" else "")
        // With indication set to null, a click leaves no press highlight on the label.
        val interactionSource = remember { MutableInteractionSource() }
        AppText(
            qLabel,
            style = AppTypography.labelLarge.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.clip(AppAssets.cutSmall).pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource, indication = null) { expanded.value = !expanded.value }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            color = Color.White,
            maxLines = 1,
        )
        if (expanded.value) {
            // Меню открывается над кнопкой: 36 на пункт (включая «Авто») плюс отступ.
            PkPointMenu(IntOffset(0, -((player.qualities.size + 1) * 36 + 12)), { expanded.value = false }, 120.dp) {
                // Passing null to selectQuality clears the preference; every item also closes the
                // menu.
                PkMenuItem(appVm.pickByLanguage("Авто", "Auto", "Auto"), { player.selectQuality(null); expanded.value = false })
                player.qualities.forEach { q -> PkMenuItem("${q}p", { player.selectQuality(q); expanded.value = false }) }
            }
        }
    }
}
