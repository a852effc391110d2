/*
 * Renders the call tab of the game overlay from state read off the AppController: the voice state
 * from controller.call and the outgoing-call state from controller.calling. When neither shows a
 * session or an outgoing call, only a translated hint is drawn. Otherwise a title, a participant
 * list or a spacer, and a row of three buttons are drawn. The buttons hand their clicks to the
 * overlay action functions.
 */
package com.belvalor.desktop.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.overlay.addVoiceParticipants
import com.belvalor.desktop.overlay.onPrimaryAction
import com.belvalor.desktop.overlay.onSecondaryAction
import com.belvalor.desktop.overlay.onToggleAction
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText

// Call tab: session title, participant list for a voice room, and the mic, sound and
// hang-up/leave controls. Shows a hint when there is no call or voice room.
@Composable
internal fun CallTab(controller: AppController) {
    val container = controller.container
    val call = controller.call
    val voiceState = call.state
    val recordingState = controller.calling.callState
    // Either source is enough: a voice-room session with no outgoing call still counts, and so
    // does an outgoing call with no session.
    val hasCallContext = voiceState.hasSession || recordingState.outgoing != null
    if (!hasCallContext) {
        AppText(
            container.pickByLanguage(
                "Ты ни с кем не говоришь. Звонок или голосовая комната появятся здесь.",
                "You are not talking to anyone. A call or a voice room shows up here.",
                "Du sprichst mit niemandem. Ein Anruf oder Sprachraum erscheint hier.",
            ),
            style = AppTypography.bodyMedium,
        )
        // Returning here means the Column below is never composed, so the hint is the only
        // content.
        return
    }
    // With a voice-room session but no call and no outgoing call this is false, which selects the
    // participant list and the Leave label instead of Hang up.
    val inCall = voiceState.hasCall || recordingState.outgoing != null
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // In a call the peer name is used unless it is blank; a blank peer name, such as an empty
        // string, falls back to the channel name.
        AppText(
            if (inCall) recordingState.peerName.ifBlank { voiceState.channelName } else voiceState.channelName,
            style = AppTypography.headlineMedium,
            maxLines = 1,
        )
        if (!inCall) {
            // The weight of 1f makes the list take the height left in the Column, which pins the
            // button row to the bottom.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The LazyColumn's item scope is passed in so that the helper can add one row per
                // participant.
                addVoiceParticipants(voiceState, this)
            }
        } else {
            // This takes the same leftover height as the list would, so the buttons stay at the
            // bottom during a call.
            Spacer(modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label and the colour both follow the current muted flag, with lightOrange when
            // muted and warningAmber when not.
            AppButton(
                text =
                    if (voiceState.muted) {
                        container.pickByLanguage("Микрофон выкл.", "Mic off", "Mikro aus")
                    } else {
                        container.pickByLanguage("Микрофон", "Mic", "Mikro")
                    },
                onClick = { onPrimaryAction(call) },
                role = DisplayRole.Secondary,
                compact = true,
                color = if (voiceState.muted) AppColors.lightOrange else AppColors.warningAmber,
            )
            AppButton(
                text =
                    if (voiceState.deafened) {
                        container.pickByLanguage("Звук выкл.", "Sound off", "Ton aus")
                    } else {
                        container.pickByLanguage("Звук", "Sound", "Ton")
                    },
                onClick = { onSecondaryAction(call) },
                role = DisplayRole.Secondary,
                compact = true,
                color = if (voiceState.deafened) AppColors.lightOrange else AppColors.warningAmber,
            )
            // The inCall value passed to onToggleAction is the one read in this composition, so it
            // matches the label shown.
            AppButton(
                text =
                    if (inCall) {
                        container.pickByLanguage("Завершить", "Hang up", "Auflegen")
                    } else {
                        container.pickByLanguage("Выйти", "Leave", "Verlassen")
                    },
                onClick = { onToggleAction(inCall, controller, call) },
                compact = true,
                color = AppColors.lightOrange,
            )
        }
    }
}
