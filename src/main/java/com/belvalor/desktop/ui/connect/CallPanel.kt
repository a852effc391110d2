/*
 * Draws the strip for a one-to-one call. The phase comes from controller.calling's call state, and
 * mute, deafen, volume, connection and shared frames come from controller.call. When there is no
 * incoming, outgoing or active call, nothing is drawn. Otherwise the header shows the avatar, the
 * peer's name, a status line and a button set chosen by phase, checked in the order incoming,
 * outgoing, then active. The expanded and watching flags live in local remembered state, and only
 * this composable changes them.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.paneBackground
import com.belvalor.desktop.ui.theme.AppTypography

/** The one-to-one call: an incoming ring, an outgoing call or the active call, over [AppController.calling]. */
@Composable
fun CallPanel(controller: AppController) {
    val app = controller.container
    val calling = controller.calling
    val state = calling.callState
    val voice = controller.call.state
    // The remembered flags below come after this return. When the panel hides and later reappears,
    // they start again as expanded and not watching.
    if (state.incoming == null && state.outgoing == null && state.active == null) return
    var expanded by remember { mutableStateOf(true) }
    var watching by remember { mutableStateOf(false) }
    // The other side's screen arrives on the call itself; a frame in the last 2 s means it is shared.
    val peerSharing = controller.call.frameStats.bitmap != null && controller.call.hasRecentFrame(System.currentTimeMillis())
    Column(Modifier.fillMaxWidth().paneBackground()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppAvatar(DefaultArtCache.resolveUrl(state.peerAvatar, state.peerAvatarId), state.peerName, 40.dp)
            Column(Modifier.weight(1f)) {
                AppText(state.peerName, AppTypography.titleMedium, maxLines = 1)
                // The status follows the same priority as the buttons. An active call reads "In
                // call" only once the voice link reports connected, and "Connecting…" until then.
                AppText(
                    when {
                        state.incoming != null -> app.pickByLanguage("Входящий звонок", "Incoming call", "Eingehender Anruf")
                        state.outgoing != null -> app.pickByLanguage("Вызов…", "Calling…", "Anruf…")
                        voice.isConnected -> app.pickByLanguage("Разговор", "In call", "Im Gespr\u00e4ch")
                        else -> app.pickByLanguage("Соединение…", "Connecting…", "Verbinde…")
                    },
                    AppTypography.bodySmall,
                    maxLines = 1,
                )
            }
            when {
                // !expanded is checked first, so a collapsed panel shows only the Expand button,
                // whatever the call phase.
                !expanded -> AppTextButton(app.pickByLanguage("Развернуть", "Expand", "Aufklappen"), { expanded = true })
                state.incoming != null -> {
                    AppButton(app.pickByLanguage("Принять", "Accept", "Annehmen"), { calling.acceptCall() })
                    AppButton(app.pickByLanguage("Отклонить", "Decline", "Ablehnen"), { calling.declineCall() }, role = DisplayRole.Secondary)
                }
                // Cancelling an outgoing call and hanging up an active one both go through
                // cancelCall.
                state.outgoing != null ->
                    AppButton(app.pickByLanguage("Отменить", "Cancel", "Abbrechen"), { calling.cancelCall() }, role = DisplayRole.Secondary)
                else -> {
                    AppButton(
                        if (voice.muted) app.pickByLanguage("Включить микрофон", "Unmute", "Mikrofon an") else app.pickByLanguage("Выключить микрофон", "Mute", "Stumm"),
                        { controller.call.toggleMute() },
                        role = DisplayRole.Secondary,
                    )
                    AppButton(
                        if (voice.deafened) app.pickByLanguage("Включить звук", "Sound on", "Ton an") else app.pickByLanguage("Выключить звук", "Sound off", "Ton aus"),
                        { controller.call.toggleDeafen() },
                        role = DisplayRole.Secondary,
                    )
                    // The stepper starts from the current peer volume, and each new value is sent
                    // to setMasterVolume.
                    VolumeStepper(controller, voice.peerVolume) { controller.call.setMasterVolume(it) }
                    ShareScreenButton(controller)
                    // The watch toggle is offered only while the peer is sharing. If sharing
                    // stops, it disappears but watching keeps its value.
                    if (peerSharing) {
                        AppTextButton(
                            if (watching) app.pickByLanguage("Не смотреть", "Stop watching", "Nicht mehr ansehen") else app.pickByLanguage("Смотреть экран", "Watch screen", "Bildschirm ansehen"),
                            { watching = !watching },
                        )
                    }
                    AppButton(app.pickByLanguage("Завершить", "Hang up", "Auflegen"), { calling.cancelCall() })
                    AppTextButton(app.pickByLanguage("Свернуть", "Collapse", "Einklappen"), { expanded = false })
                }
            }
        }
        // All three flags must hold for the frame to show. Collapsing hides the frame without
        // clearing watching, so expanding again shows it while the peer still shares. The frame is
        // capped at 360 dp high.
        if (expanded && watching && peerSharing) {
            controller.call.frameStats.bitmap?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(12.dp)) }
        }
    }
}
