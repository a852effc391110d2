package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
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
    if (state.incoming == null && state.outgoing == null && state.active == null) return
    Row(
        Modifier.fillMaxWidth().paneBackground().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppAvatar(DefaultArtCache.resolveUrl(state.peerAvatar, state.peerAvatarId), state.peerName, 40.dp)
        Column(Modifier.weight(1f)) {
            AppText(state.peerName, AppTypography.titleMedium, maxLines = 1)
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
            state.incoming != null -> {
                AppButton(app.pickByLanguage("Принять", "Accept", "Annehmen"), { calling.acceptCall() })
                AppButton(app.pickByLanguage("Отклонить", "Decline", "Ablehnen"), { calling.declineCall() }, role = DisplayRole.Secondary)
            }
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
                AppButton(app.pickByLanguage("Завершить", "Hang up", "Auflegen"), { calling.cancelCall() })
            }
        }
    }
}
