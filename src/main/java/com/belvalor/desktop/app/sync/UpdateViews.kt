/*
 * Renders update status from the controller's update checker in three places: a one-line banner
 * when a downloaded update is ready, a blocking dialog when that update is required, and a
 * settings row that shows the checker state and offers a check or install button. Every composable
 * reads the shared checker fields `readyUpdate`, `isUpdateRequired`, `busy` and `state` on each
 * composition and writes only `busy` (banner) or starts `checkForUpdate()` (row). All three
 * install buttons follow one sequence: refuse with a toast while a stream is live, otherwise call
 * `installUpdate()`, and on success call `stopAll()` then end the process, or show a failure
 * toast.
 */
package com.belvalor.desktop.app.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.update.UpdateState
import com.belvalor.desktop.app.update.UpdateVerifier
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.blockBar
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.launch
import kotlin.system.exitProcess
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkDialog

/**
 * Шапка о готовом обновлении, диалог обязательного обновления и строка
 * состояния обновлений.
 */

@Composable
fun UpdateBanner(controller: AppController) {
    // `pickByLanguage` is always given three strings in Russian, English, German order, and the
    // result is used as the displayed text.
    val container = controller.container
    val updater = container.updateChecker
    // The elvis `return` leaves the composable before emitting anything, so no banner exists
    // without a downloaded update.
    val ready = updater.readyUpdate ?: return
    // While `isUpdateRequired` is set, the blocking dialog takes over, so the banner and
    // `RequiredUpdateDialog` never appear together. `busy` hides the banner too, and "Later"
    // sets it.
    if (updater.busy || updater.isUpdateRequired) return

    // Кнопка "Позже" прячет шапку.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.warningAmber.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PkIcon(AppIcons.download, 16.dp, tint = AppColors.warningAmber)
        // The headline gets the manifest's localized note for `container.language.code` appended
        // after ": " only when that note is not blank. For example, version 2.1 with note "Fixes"
        // gives "Version 2.1 is ready: Fixes", and a blank note gives just "Version 2.1 is ready".
        // `maxLines = 1` with `weight(1f)` lets long notes be cut while the two buttons keep their
        // width.
        AppText(
            container.pickByLanguage(
                "Готова новая версия ${ready.manifest.version}",
                "Version ${ready.manifest.version} is ready",
                "Version ${ready.manifest.version} ist bereit",
            ) +
                (
                    UpdateVerifier.getLocalizedNote(ready.manifest, container.language.code)
                        .takeIf { it.isNotBlank() }
                        ?.let { ": $it" }
                        ?: ""
                    ),
            style = AppTypography.bodyMedium,
            modifier = Modifier.weight(1f),
            color = AppColors.paleMint,
            maxLines = 1,
        )
        // Install is refused while `studio.currentStream` is non-null, so a live stream is never
        // cut off by the installer.
        AppButton(
            text = container.pickByLanguage("Установить", "Install", "Installieren"),
            height = 28.dp,
            singleLine = true,
            onClick = {
                if (controller.studio.currentStream != null) {
                    controller.showToast(
                        container.pickByLanguage(
                            "Сначала заверши эфир",
                            "End the stream first",
                            "Beende zuerst den Stream",
                        ),
                    )
                    // This label returns only from the click lambda. The banner stays on screen
                    // and the user can retry after the stream ends.
                    return@AppButton
                }
                if (container.updateChecker.installUpdate()) {
                    // `stopAll()` must run before `exitProcess(0)`, because `exitProcess` never
                    // returns and nothing after it executes.
                    controller.stopAll()
                    exitProcess(0)
                } else {
                    // When `installUpdate()` returns false, the app keeps running and the banner
                    // stays visible, because `readyUpdate` and `busy` are unchanged.
                    controller.showToast(
                        container.pickByLanguage(
                            "Не удалось запустить установку",
                            "Could not start the installer",
                            "Installation konnte nicht gestartet werden",
                        ),
                    )
                }
            },
        )
        // "Later" only sets `busy`. `readyUpdate` stays, so `UpdateRow` can still show Install,
        // and a required update still opens the dialog, which ignores `busy`.
        AppButton(
            text = container.pickByLanguage("Позже", "Later", "Später"),
            height = 28.dp,
            singleLine = true,
            onClick = { updater.busy = true },
            role = DisplayRole.Secondary,
        )
    }
}

/**
 * Обязательное обновление: модальный диалог, который нельзя закрыть.
 */
@Composable
fun RequiredUpdateDialog(controller: AppController) {
    val container = controller.container
    val updater = container.updateChecker
    // The dialog needs both a downloaded update and the required flag. A required update that is
    // not yet downloaded shows nothing here.
    val ready = updater.readyUpdate ?: return
    if (!updater.isUpdateRequired) return

    // The empty `onDismiss` keeps the dialog up on any dismiss request. While a stream is live,
    // the user cannot leave it through Install either.
    PkDialog(onDismiss = { /* диалог не закрывается */ }, width = 440.dp) {
        AppText(
            container.pickByLanguage(
                "Нужно обновить Pickle",
                "Pickle needs an update",
                "Pickle muss aktualisiert werden",
            ),
            style = AppTypography.headlineMedium,
        )
        // The version shown is the one from `readyUpdate`, the same manifest the banner uses.
        AppText(
            container.pickByLanguage(
                "Эта версия больше не поддерживается. Новая уже скачана: ${ready.manifest.version}.",
                "This version is no longer supported. The new one is downloaded: ${ready.manifest.version}.",
                "Diese Version wird nicht mehr unterstützt. Die neue ist geladen: ${ready.manifest.version}.",
            ),
            style = AppTypography.bodyMedium,
        )
        // This is the same guarded install sequence as the banner's, spread to full dialog width.
        AppButton(
            text = container.pickByLanguage("Установить", "Install", "Installieren"),
            modifier = Modifier.fillMaxWidth(),
            height = 38.dp,
            singleLine = true,
            onClick = {
                if (controller.studio.currentStream != null) {
                    controller.showToast(
                        container.pickByLanguage(
                            "Сначала заверши эфир",
                            "End the stream first",
                            "Beende zuerst den Stream",
                        ),
                    )
                    return@AppButton
                }
                if (container.updateChecker.installUpdate()) {
                    controller.stopAll()
                    // `stopAll()` on the line above runs first because `exitProcess` does not
                    // return.
                    exitProcess(0)
                } else {
                    // On failure, `isUpdateRequired` is still set, so the dialog stays open and
                    // Install can be pressed again.
                    controller.showToast(
                        container.pickByLanguage(
                            "Не удалось запустить установку",
                            "Could not start the installer",
                            "Installation konnte nicht gestartet werden",
                        ),
                    )
                }
            },
        )
    }
}

/**
 * The settings row derives its subtitle, colour, progress bar and button from `updater.state`
 * alone, unlike the banner and dialog, which key off `readyUpdate`.
 */
@Composable
fun UpdateRow(controller: AppController) {
    val container = controller.container
    val updater = container.updateChecker
    // `checkForUpdate()` runs in this composition-bound scope, so it is cancelled if the row leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Reading `state` once into a local `val` lets the `is` checks below smart-cast it, for
    // example to reach `fraction` and `manifest`.
    val state = updater.state

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // `weight(1f)` gives the text column all the width left after the button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            AppText(
                container.pickByLanguage("Обновления", "Updates", "Updates"),
                style = AppTypography.bodyLarge,
                color = AppColors.paleMint,
            )
            // The `when` is used as an expression with no `else`, so adding a new `UpdateState`
            // case fails to compile until a subtitle is added here. In the download text,
            // `fraction * 100` is truncated by `toInt()`, so 0.427 shows as 42%.
            val subtitle = when (val s = state) {
                UpdateState.Idle ->
                    container.pickByLanguage("Ещё не проверяли", "Not checked yet", "Noch nicht geprüft")
                UpdateState.UpToDate ->
                    container.pickByLanguage("Установлена последняя версия", "You have the latest version", "Du hast die neueste Version")
                UpdateState.Checking ->
                    container.pickByLanguage("Проверяем…", "Checking…", "Prüfe…")
                UpdateState.NoChannel ->
                    container.pickByLanguage("Для Windows обновлений пока нет", "No updates for Windows yet", "Noch keine Updates für Windows")
                is UpdateState.Downloading ->
                    container.pickByLanguage(
                        "Скачиваем ${s.manifest.version}: ${(s.fraction * 100).toInt()}%",
                        "Downloading ${s.manifest.version}: ${(s.fraction * 100).toInt()}%",
                        "Lade ${s.manifest.version}: ${(s.fraction * 100).toInt()} %",
                    )
                is UpdateState.Ready ->
                    container.pickByLanguage(
                        "Готова версия ${s.manifest.version}",
                        "Version ${s.manifest.version} is ready",
                        "Version ${s.manifest.version} ist bereit",
                    )
                is UpdateState.Failed ->
                    container.pickByLanguage("Не получилось проверить", "Could not check", "Prüfung fehlgeschlagen")
            }
            // Only `Failed` turns the subtitle red. Every other state, including `Idle` and
            // `Checking`, uses the success green.
            AppText(
                subtitle,
                style = AppTypography.bodyMedium,
                color = if (state is UpdateState.Failed) AppColors.lightRed else AppColors.successGreen,
            )
            // The bar appears only during `Downloading` and takes the same `fraction` as the
            // percentage text, so both always agree.
            if (state is UpdateState.Downloading) blockBar(progress = state.fraction)
        }

        // Install replaces Check only in the `Ready` state. While the state is `Ready`, the row
        // never offers a new check.
        if (state is UpdateState.Ready) {
            // This is the same guarded install sequence as the banner and dialog use.
            AppButton(
                text = container.pickByLanguage("Установить", "Install", "Installieren"),
                height = 34.dp,
                singleLine = true,
                onClick = {
                    if (controller.studio.currentStream != null) {
                        controller.showToast(
                            container.pickByLanguage(
                                "Сначала заверши эфир",
                                "End the stream first",
                                "Beende zuerst den Stream",
                            ),
                        )
                        // The click ends here and the state stays `Ready`, so Install remains
                        // available after the stream stops.
                        return@AppButton
                    }
                    if (container.updateChecker.installUpdate()) {
                        controller.stopAll()
                        // The process exits only after `stopAll()` has returned.
                        exitProcess(0)
                    } else {
                        // On failure, the state is not changed, so the row keeps showing Install.
                        controller.showToast(
                            container.pickByLanguage(
                                "Не удалось запустить установку",
                                "Could not start the installer",
                                "Installation konnte nicht gestartet werden",
                            ),
                        )
                    }
                },
            )
        } else {
            // The button is disabled while checking or downloading, so a second check cannot
            // be launched on top of one already running.
            AppButton(
                text = container.pickByLanguage("Проверить", "Check", "Prüfen"),
                height = 34.dp,
                singleLine = true,
                enabled = state !is UpdateState.Checking && state !is UpdateState.Downloading,
                role = DisplayRole.Secondary,
                onClick = { scope.launch { updater.checkForUpdate() } },
            )
        }
    }
}
