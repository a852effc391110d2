package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.shared.data.network.VoiceParticipantDto

/** The dot shown beside a participant who is speaking. */
@Composable
fun VoiceSpeakingIndicator(size: Dp) {
    Box(Modifier.size(size).background(AppColors.warningAmber, CircleShape))
}

object VoiceSpeakingIndicator {
    /** The notice for a voice session that ended with [reason]; null when nothing is to be shown. */
    fun describe(controller: AppController, reason: String): String? {
        val app = controller.container
        return when (reason) {
            "" -> null
            "elsewhere" -> app.pickByLanguage(
                "Вы подключились к голосу в другом месте", "You joined voice elsewhere", "Du bist woanders dem Sprachkanal beigetreten",
            )
            "voice_unavailable" -> app.pickByLanguage(
                "Голосовая связь недоступна", "Voice is unavailable", "Sprache ist nicht verfügbar",
            )
            else -> app.pickByLanguage(
                "Голосовой канал отключён", "Voice disconnected", "Sprachkanal getrennt",
            )
        }
    }

    /**
     * Speaking participants first, louder ones before quieter; then those not muted for this user
     * ([userVolumes] at 0), then by name.
     */
    fun sortedParticipants(
        participants: List<VoiceParticipantDto>,
        userVolumes: Map<String, Float>,
        speaking: Set<String>,
        levels: Map<String, Float>,
    ): List<VoiceParticipantDto> = participants.sortedWith(
        compareByDescending<VoiceParticipantDto> { it.sessionKey in speaking }
            .thenByDescending { levels[it.sessionKey] ?: 0f }
            .thenBy { userVolumes[it.userId] == 0f }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.displayName.ifBlank { it.username } },
    )
}
