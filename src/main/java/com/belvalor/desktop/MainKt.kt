/*
 * Starts the desktop app and lays out all of its windows. main runs an optional headless
 * self-check, installs crash handling, picks the renderer and takes a single-instance lock, then
 * hands an AppViewModel to PickleApp inside the Compose application. PickleApp switches on the
 * view model's page state: the signed-in Main state gets a resizable main window, a tray menu,
 * global hotkeys, overlay windows and a pop-out live player, all driven by one AppController per
 * user id, while every other state shows a fixed-size window with the matching sign-in or status
 * screen. Two pieces of Compose state, windowVisible and resurrectionId, let tray clicks, later
 * launches and the controller bring the main window back. Helpers fit saved window bounds to the
 * current monitors and configure the image loader's disk cache.
 */
package com.belvalor.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.compose.setSingletonImageLoaderFactory
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.SettingsProvider
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.PageState
import com.belvalor.desktop.app.call.TalkKeyRegistry
import com.belvalor.desktop.app.overlay.ThemePresets
import com.belvalor.desktop.app.stream.StreamPresets
import com.belvalor.desktop.app.recording.QualityProfiles
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.desktop.core.AutostartToggle
import com.belvalor.desktop.core.CrashReporter
import com.belvalor.desktop.core.HotkeyListener
import com.belvalor.desktop.core.LocalSettingsStore
import com.belvalor.desktop.core.SelfCheck
import com.belvalor.desktop.core.SingleInstanceLock
import com.belvalor.desktop.core.WindowBounds
import com.belvalor.desktop.net.SessionStore
import com.belvalor.desktop.net.sessionCodec
import com.belvalor.desktop.ui.components.EmojiClock
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.WindowButtons
import com.belvalor.desktop.ui.components.WindowFrame
import com.belvalor.desktop.ui.components.pageBackground
import com.belvalor.desktop.ui.stream.VideoCanvas
import com.belvalor.desktop.overlay.ChatOverlayWindow
import com.belvalor.desktop.ui.overlay.GameOverlayWindow
import com.belvalor.desktop.overlay.LevelTable
import com.belvalor.desktop.ui.screens.AccountsScreen
import com.belvalor.desktop.ui.screens.BannedScreen
import com.belvalor.desktop.ui.screens.CornerControls
import com.belvalor.desktop.ui.screens.FrozenScreen
import com.belvalor.desktop.ui.screens.LoadingScreen
import com.belvalor.desktop.ui.screens.LoginScreen
import com.belvalor.desktop.ui.screens.UnavailableScreen
import com.belvalor.desktop.ui.screens.WelcomeScreen
import com.belvalor.desktop.ui.shell.AppShell
import com.belvalor.desktop.ui.shell.LiveStatus
import com.belvalor.desktop.ui.shell.MainScreen
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.SplashScreen
import java.awt.SystemTray
import java.awt.Toolkit
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okio.Path.Companion.toOkioPath
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Builds the image loader that PickleApp registers as the app-wide singleton: network images come
 * through OkHttp and are cached on disk by createDiskCache.
 */
fun createImageLoader(context: PlatformContext): ImageLoader = ImageLoader.Builder(context)
    .components {
        add(OkHttpNetworkFetcherFactory())
    }
    .diskCache { createDiskCache() }
    .build()

/**
 * The order matters: the self-check exits before any handler, lock or window exists, and the
 * renderer property is set before application starts drawing.
 */
fun main(args: Array<String>) {
    // Headless self-check: the exit code reports the result.
    args.firstOrNull { it.startsWith("--self-check=") }?.let { arg ->
        val passed = runCatching { SelfCheck.runAll(Path.of(arg.removePrefix("--self-check="))) }.getOrDefault(false)
        // A self-check that throws is treated like one that failed, so the process exits with 1
        // rather than crashing with a stack trace.
        exitProcess(if (passed) 0 else 1)
    }
    CrashReporter.installCrashHandler()
    // Only an explicit true switches to software rendering; a null setting means the default
    // renderer.
    if (LocalSettingsStore().settings.softwareRendering == true) {
        // This is a system property, so it only takes effect when set before the first window is
        // created.
        System.setProperty("skiko.renderApi", "SOFTWARE")
    }
    // No lock means another instance already holds it.
    val lock = runCatching { SingleInstanceLock.acquire() }
    // Three outcomes: acquire returns a lock (first instance, runs normally), returns null
    // (another instance holds it, this process returns), or throws (alreadyRunning stays false and
    // the app runs with no lock, so instance is null).
    val alreadyRunning = lock.isSuccess && lock.getOrNull() == null
    if (alreadyRunning || "--background" in args) {
        // The splash is closed when this process will show no window right away, either because it
        // is about to return or because it starts hidden in the tray.
        runCatching { SplashScreen.getSplashScreen()?.close() }
    }
    if (alreadyRunning) return
    application {
        val scope = rememberCoroutineScope()
        // The session is kept through DPAPI on Windows and through its stand-in elsewhere.
        val app = remember {
            // remember keeps a single view model for the whole application lifetime instead of
            // building a new one on each recomposition.
            AppViewModel(scope, session = SessionStore(AppDataPaths.dataDir.resolve("session.bin"), sessionCodec()))
        }
        PickleApp(app, scope, lock.getOrNull(), "--background" in args)
    }
}

/**
 * Root composable of the application: one branch for the signed-in Main state with its windows,
 * tray and hotkeys, and one fixed-size window for every other page state.
 */
@Composable
fun ApplicationScope.PickleApp(
    app: AppViewModel,
    scope: CoroutineScope,
    instance: SingleInstanceLock? = null,
    startHidden: Boolean = false,
) {
    // Register the single app-wide image loader.
    setSingletonImageLoaderFactory(::createImageLoader)

    // Keyed on Unit, so the reload and the autostart check run once when PickleApp enters
    // composition; an autostart failure is swallowed and does not stop startup.
    LaunchedEffect(Unit) { app.reload(); runCatching { AutostartToggle().updateIfChanged() } }

    // One painter is shared by the tray, the main window and every secondary window as their icon.
    val trayIcon = remember { BitmapPainter(AppIcons.appIcon) }
    val state = app.uiState

    // With --background the window starts hidden, so only the tray is shown until something calls
    // resurrect.
    var windowVisible by remember { mutableStateOf(!startHidden) }
    // Bumped on every resurrection so the window can be brought back to the front.
    var resurrectionId by remember { mutableStateOf(0) }
    // Setting visible alone would do nothing if the window were already visible but behind others;
    // incrementing the id restarts the LaunchedEffect keyed on it, which un-minimizes and raises
    // the window. For example, the id is 0 at start, so nothing is raised; the first resurrect
    // makes it 1 and brings the window forward.
    val resurrect: () -> Unit = { windowVisible = true; resurrectionId++ }

    // Another launch activates this instance instead of starting a second one.
    DisposableEffect(instance) {
        // The activate callback does not touch Compose state directly; it launches resurrect in
        // the composition's coroutine scope.
        instance?.setOnActivate { scope.launch { resurrect() } }
        // Closing the lock on dispose ties its lifetime to this composition.
        onDispose { instance?.close() }
    }

    when (state) {
        is PageState.Main -> {
            // Remembered, so bounds are read from settings and screens only once per Main
            // entry, not on every recomposition.
            val savedBounds = remember { initialWindowBounds(app) }
            // Without usable saved bounds the window opens at 1280 by 800 dp, centered.
            val windowState = rememberWindowState(
                size = savedBounds?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(1280.dp, 800.dp),
                position = savedBounds?.let { WindowPosition(it.x.dp, it.y.dp) }
                    ?: WindowPosition(Alignment.Center),
            )
            // Keyed on the user id, so switching account gets a fresh controller
            // and all the per-session state is rebuilt.
            key(state.profile.userId) {
                // Inside key, remember lives only as long as this user id, so a different profile
                // builds a new AppController.
                val controller = remember { AppController(app, scope, state.profile) }
                // Status messages show as toasts while the window is visible.
                SideEffect { controller.isWindowVisible = windowVisible }
                val trayState = rememberTrayState()

                // Quitting while live asks for confirmation first.
                val quit: () -> Unit = {
                    if (controller.studio.currentStream != null) {
                        // The window is shown first, so the confirmation dialog is visible even
                        // when quitting from the tray.
                        resurrect()
                        controller.exitPromptVisible = true
                    } else {
                        // Stopping the recorder before exitApplication lets any recording end
                        // before the windows are torn down.
                        controller.recorder.stop()
                        exitApplication()
                    }
                }
                // The window X hides to the tray when that is enabled and possible; otherwise it quits.
                val onCloseRequest: () -> Unit = {
                    if (!controller.isLoading && app.settingsStore.settings.closeToTray != false && isTraySupported) {
                        windowVisible = false
                        controller.onHiddenToTray()
                    } else {
                        quit()
                    }
                }

                // Show a desktop notification for each notification the controller emits.
                DisposableEffect(controller) {
                    // Gives the controller the same resurrect used by the tray, so it can bring
                    // the window back itself.
                    controller.setShowWindow(resurrect)
                    controller.notifications.onNotify = { title, text ->
                        trayState.sendNotification(Notification(title, text, Notification.Type.None))
                    }
                    // Runs when the user id changes or the state leaves Main, so each
                    // controller is disposed exactly once.
                    onDispose { controller.stopAll() }
                }

                // Global hotkeys are registered only while they are enabled.
                DisposableEffect(controller.isHotkeysEnabled) {
                    // Keyed on the enabled flag, so turning hotkeys off disposes the listener and
                    // turning them back on builds a new one.
                    val hotkeys = if (controller.isHotkeysEnabled) {
                        // If the listener cannot be created, the failure becomes null and hotkeys
                        // are reported as inactive instead of crashing composition.
                        runCatching {
                            HotkeyListener(
                                StreamPresets.presets + QualityProfiles.profiles + TalkKeyRegistry.chordsByCode +
                                    SettingsProvider.defaultHotkeys + ThemePresets.THEME_PRESETS + LevelTable.getTable(),
                            ) { controller.onHotkey(it) }
                        }.getOrNull()
                    } else {
                        null
                    }
                    // True only when a listener exists and it registered at least one hotkey; a
                    // listener with nothing registered counts as inactive.
                    controller.hotkeysActive = hotkeys?.registered?.isNotEmpty() == true
                    onDispose { hotkeys?.close() }
                }

                if (isTraySupported) {
                    // Attach a click listener to the AWT tray icon once it has been added,
                    // so a click brings the window back.
                    LaunchedEffect(Unit) {
                        // Polls up to 20 times with 250 ms between tries, about five seconds in
                        // all, because the AWT icon appears only after Tray has been added.
                        repeat(20) {
                            val icon = runCatching {
                                // The icon is found by its tooltip, so this string must stay equal
                                // to the tooltip passed to Tray below.
                                SystemTray.getSystemTray().trayIcons.firstOrNull { it.toolTip == "Pickle" }
                            }.getOrNull()
                            if (icon != null) {
                                // A new controller per user id runs this effect again on the same
                                // tray icon; the type check keeps a second click listener from
                                // being added.
                                if (icon.mouseListeners.none { it is SingleClickAdapter }) {
                                    // The AWT listener fires on the AWT thread; invokeLater queues
                                    // resurrect on the event dispatch thread.
                                    icon.addMouseListener(SingleClickAdapter { EventQueue.invokeLater { resurrect() } })
                                }
                                return@LaunchedEffect
                            }
                            delay(250)
                        }
                    }
                    // Clicking the tray icon itself shows the window and also opens whatever
                    // target the latest notification points to.
                    Tray(
                        icon = trayIcon,
                        state = trayState,
                        tooltip = "Pickle",
                        onAction = { resurrect(); controller.notifications.openPendingTarget() },
                        menu = {
                            Item(app.pickByLanguage("Открыть Pickle", "Open Pickle", "Pickle öffnen"), onClick = resurrect)
                            val unread = controller.notifications.unreadCount
                            Item(
                                app.pickByLanguage("Уведомления", "Notifications", "Benachrichtigungen") +
                                    (if (unread > 0) " ($unread)" else ""),
                                onClick = { resurrect(); controller.replaceRoute(AppDestination.NotificationsDestination) },
                            )
                            Separator()
                            if (controller.recorder.isBusy) {
                                // While the recorder is busy the first item toggles between pause
                                // and resume according to the current state.
                                val paused = controller.recorder.state == RecordingState.Paused
                                Item(
                                    if (paused) app.pickByLanguage("Продолжить запись", "Resume recording", "Aufnahme fortsetzen")
                                    else app.pickByLanguage("Пауза записи", "Pause recording", "Aufnahme pausieren"),
                                    onClick = { controller.recorder.togglePause() },
                                )
                                // Stop is offered only while busy; otherwise the single start item
                                // below is shown.
                                Item(
                                    app.pickByLanguage("Остановить запись", "Stop recording", "Aufnahme beenden"),
                                    onClick = { controller.recorder.stop() },
                                )
                            } else {
                                // Starting from the tray needs no visible window.
                                Item(
                                    app.pickByLanguage("Начать запись экрана", "Start screen recording", "Bildschirmaufnahme starten"),
                                    onClick = { controller.recorder.start() },
                                )
                            }
                            Item(
                                if (controller.chatOverlay.isVisible())
                                    app.pickByLanguage("Убрать чат поверх игр", "Hide the chat over games", "Chat über Spielen ausblenden")
                                else
                                    app.pickByLanguage("Чат поверх игр", "Chat over games", "Chat über Spielen"),
                                onClick = { controller.chatOverlay.toggleVisible() },
                            )
                            Item(
                                if (controller.overlay.isVisible())
                                    app.pickByLanguage("Убрать Pickle поверх игры", "Hide Pickle over the game", "Pickle über dem Spiel ausblenden")
                                else
                                    app.pickByLanguage("Pickle поверх игры (мир, звонок)", "Pickle over the game (world, call)", "Pickle über dem Spiel (Welt, Anruf)"),
                                onClick = { controller.overlay.toggleVisible() },
                            )
                            Separator()
                            Item(app.pickByLanguage("Выйти", "Quit", "Beenden"), onClick = quit)
                        },
                    )
                }

                // Undecorated, so the title bar and its buttons come from WindowFrame, which
                // routes close through onCloseRequest like the system close.
                Window(
                    onCloseRequest = onCloseRequest,
                    state = windowState,
                    visible = windowVisible,
                    title = "Pickle",
                    icon = trayIcon,
                    undecorated = true,
                    onPreviewKeyEvent = { controller.handleShortcut(it) },
                ) {
                    // Restarts when the pending call count changes; only a positive count restores
                    // and raises the window, so a drop back to 0 leaves it as it is.
                    LaunchedEffect(controller.pendingCalls) {
                        if (controller.pendingCalls > 0) {
                            windowState.isMinimized = false
                            // window.toFront alone does not undo minimizing, so isMinimized is
                            // cleared first.
                            window.toFront()
                        }
                    }
                    LaunchedEffect(resurrectionId) {
                        // Skips the initial 0 so the window is not raised just because it was
                        // composed.
                        if (resurrectionId > 0) {
                            windowState.isMinimized = false
                            window.toFront()
                        }
                    }
                    // Persist the window bounds once the window stops moving or resizing.
                    LaunchedEffect(Unit, block = TrackWindowPosition(windowState, controller, app))
                    // The minimize button only sets the window state; close shares the
                    // tray-or-quit logic.
                    WindowFrame(
                        WindowButtons({ windowState.isMinimized = true }, onCloseRequest, true),
                        true,
                        loading = controller.isLoading,
                        titleContent = { CoinsChip(controller) },
                        titleTools = { LiveStatus(controller) },
                    ) {
                        EmojiClock.Run()
                        // The exit prompt sits inside AppShell after MainScreen, so it is drawn
                        // over the main screen.
                        AppShell(app) {
                            MainScreen(controller)
                            if (controller.exitPromptVisible) {
                                // Dismissing the dialog only hides the prompt and leaves the
                                // stream running.
                                PkDialog({ controller.exitPromptVisible = false }, 420.dp) {
                                    AppText(
                                        app.pickByLanguage("Идёт эфир. Выйти?", "You are live. Quit?", "Du bist live. Beenden?"),
                                        AppTypography.titleMedium,
                                    )
                                    AppText(
                                        app.pickByLanguage(
                                            "Картинка перестанет идти, и через полторы минуты эфир закончится.",
                                            "The picture stops, and the stream ends in a minute and a half.",
                                            "Das Bild stoppt, und der Stream endet in anderthalb Minuten.",
                                        ),
                                        AppTypography.bodyMedium,
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Quitting from the prompt skips the live check in quit,
                                        // since the user has already confirmed.
                                        AppButton(
                                            app.pickByLanguage("Выйти", "Quit", "Beenden"),
                                            { controller.recorder.stop(); exitApplication() },
                                            height = 36.dp,
                                            compact = true,
                                            color = AppColors.lightRed,
                                        )
                                        // Stay only hides the prompt; the window remains visible.
                                        AppButton(
                                            app.pickByLanguage("Остаться", "Stay", "Bleiben"),
                                            { controller.exitPromptVisible = false },
                                            role = DisplayRole.Secondary,
                                            height = 36.dp,
                                            compact = true,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Overlay windows are siblings of the main window and share the controller.
                if (controller.chatOverlay.isVisible()) {
                    // Each overlay window is composed only while its visibility check is true, so
                    // hiding one removes the window from composition.
                    ChatOverlayWindow(controller, trayIcon)
                }
                if (controller.overlay.isVisible()) {
                    // Both overlays are built inside the same key block and are rebuilt with the
                    // controller when the user id changes.
                    GameOverlayWindow(controller, trayIcon)
                }
                // The separate always-on-top window for the active live session.
                val liveSession = controller.liveSession
                // The pop-out needs both the flag and an active session; if the session ends the
                // window leaves composition even while the flag is still set.
                if (controller.isPoppedOut && liveSession != null) {
                    // Any orientation other than the exact string "portrait" is treated as
                    // landscape.
                    val portrait = liveSession.stream.orientation == "portrait"
                    // Both sizes are close to 16:9 video: 225 by 400 dp for portrait and 426 by
                    // 240 dp for landscape.
                    val size = if (portrait) DpSize(225.dp, 400.dp) else DpSize(426.dp, 240.dp)
                    // rememberWindowState keeps the pop-out at the bottom-right corner of the
                    // screen, and closing it only clears the pop-out flag.
                    Window(
                        onCloseRequest = { controller.isPoppedOut = false },
                        state = rememberWindowState(
                            position = WindowPosition(Alignment.BottomEnd),
                            size = size,
                        ),
                        title = liveSession.stream.title,
                        icon = trayIcon,
                        undecorated = true,
                        alwaysOnTop = true,
                    ) {
                        Box(Modifier.fillMaxSize().background(Color.Black)) {
                            // The pop-out has no title bar, so the whole video area serves as the
                            // drag handle.
                            WindowDraggableArea(Modifier.fillMaxSize()) {
                                VideoCanvas(liveSession.mediaPlayer, Modifier.fillMaxSize())
                            }
                            Row(
                                Modifier.align(Alignment.TopEnd).padding(4.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                AppIconButton(
                                    AppIcons.chevronLeft,
                                    app.pickByLanguage("Вернуться в Pickle", "Back to Pickle", "Zurück zu Pickle"),
                                    {
                                        // Clearing the flag first removes the pop-out before the
                                        // main window is raised and sent to the watch screen.
                                        controller.isPoppedOut = false
                                        resurrect()
                                        controller.navigate(AppDestination.WatchDestination)
                                    },
                                    26.dp,
                                    Color.White,
                                )
                                // Closing the stream ends the live session, which also removes
                                // this window through the check above.
                                AppIconButton(
                                    AppIcons.close,
                                    app.pickByLanguage("Закрыть", "Close", "Schließen"),
                                    { controller.closeStream() },
                                    26.dp,
                                    Color.White,
                                )
                            }
                        }
                    }
                }
            }
        }
        else -> {
            // Outside Main the window is a fixed 860 by 560 dp and centered; it keeps no saved
            // bounds and cannot be resized.
            val windowState = rememberWindowState(
                size = DpSize(860.dp, 560.dp),
                position = WindowPosition(Alignment.Center),
            )
            // These states have no tray and no close-to-tray behaviour: closing the window exits
            // the application.
            Window(
                onCloseRequest = this@PickleApp::exitApplication,
                state = windowState,
                title = "Pickle",
                icon = trayIcon,
                undecorated = true,
                resizable = false,
            ) {
                WindowFrame(
                    WindowButtons({ windowState.isMinimized = true }, this@PickleApp::exitApplication),
                    false,
                ) {
                    Box(Modifier.fillMaxSize().pageBackground()) {
                        // Corner controls are hidden only while booting.
                        if (state != PageState.Boot) {
                            CornerControls(app, Modifier.align(Alignment.TopEnd).padding(14.dp))
                        }
                        // The Main case is never reached here because the outer when handles it;
                        // it exists so the when is exhaustive.
                        when (state) {
                            PageState.Boot -> LoadingScreen(app)
                            PageState.Register -> WelcomeScreen(app)
                            PageState.Accounts -> AccountsScreen(app)
                            is PageState.Login -> LoginScreen(app, state.email, state.notice)
                            is PageState.Banned -> BannedScreen(app, state.ban)
                            is PageState.Frozen -> FrozenScreen(app, state.freeze)
                            PageState.Offline -> UnavailableScreen(app)
                            is PageState.Main -> Unit
                        }
                    }
                }
            }
        }
    }
}

/**
 * Initial bounds of the main window: the saved bounds fitted to the monitors'
 * work areas, or, without saved bounds, centered in the primary desktop's usable area.
 */
private fun initialWindowBounds(app: AppViewModel): Rectangle? {
    // Usable work area of every monitor (excluding taskbar / dock / menu bar),
    // in virtual-desktop coordinates.
    val screens = runCatching {
        // Each work area is the monitor bounds minus its insets; for example a 1920 by 1080
        // monitor at 0,0 with a 40-pixel bottom taskbar gives Rectangle(0, 0, 1920, 1040).
        val tk = Toolkit.getDefaultToolkit()
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
            val cfg = device.defaultConfiguration
            val b = cfg.bounds
            val i = tk.getScreenInsets(cfg)
            Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom)
        }
    }.getOrElse { emptyList() }
    val saved = savedWindowBounds(app)
    // Saved bounds are handed to WindowBounds.clampToBestMonitor together with the work areas, not
    // the raw monitor bounds.
    if (saved != null) return WindowBounds.clampToBestMonitor(saved, screens)
    val maximum = runCatching {
        // maximumWindowBounds is the primary desktop's usable area, used only when no saved bounds
        // apply.
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull() ?: return null
    return WindowBounds.computeCenteredBounds(maximum)
}

/**
 * Returns the saved rectangle from settings only when all four values are present, passed through
 * WindowBounds.findOverlapping against the monitors' full bounds; a null result sends
 * initialWindowBounds to its centered fallback.
 */
private fun savedWindowBounds(app: AppViewModel): Rectangle? {
    val s = app.settingsStore.settings
    // Any single missing coordinate or size discards all the saved bounds.
    val x = s.windowX ?: return null
    val y = s.windowY ?: return null
    val w = s.windowWidth ?: return null
    val h = s.windowHeight ?: return null
    val saved = Rectangle(x, y, w, h)
    // Full monitor bounds are used here, unlike the work areas in initialWindowBounds; an
    // exception again yields an empty list.
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrElse { emptyList() }
    return WindowBounds.findOverlapping(saved, screens)
}

/**
 * Title-bar chip with the wallet coin balance, drawn in amber on a faint amber background.
 */
@Composable
private fun CoinsChip(main: AppController) {
    // With no known balance the function returns before the spacer, so the title bar gets no gap
    // either.
    val coins = main.walletCoins ?: return
    Spacer(Modifier.width(14.dp))
    Row(
        Modifier
            .clip(AppAssets.cutSmall)
            .background(AppColors.warningAmber.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppText(
            coins.toString(),
            AppTypography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            color = AppColors.warningAmber,
        )
        // The label text is chosen through the controller's container, not the view model that
        // other strings in this document use.
        AppText(main.container.pickByLanguage("коинов", "coins", "Coins"), AppTypography.bodyMedium, color = AppColors.warningAmber)
    }
}

/**
 * Image cache directory inside the app data directory, shared by every image the singleton loader
 * fetches.
 */
private fun createDiskCache(): DiskCache {
    val path = AppDataPaths.dataDir.resolve("image_cache")
    // The cap is 200 × 1024 × 1024 = 209,715,200 bytes.
    return DiskCache.Builder()
        .directory(path.toOkioPath())
        .maxSizeBytes(200L * 1024 * 1024)
        .build()
}
