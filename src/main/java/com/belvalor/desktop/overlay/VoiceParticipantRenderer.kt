/*
 * Draws one row per voice participant, showing a framed avatar, a single-line name and an optional
 * status icon. A single check of the participant's sessionKey against the speaking set in
 * VoiceUiState decides both the name colour and which status icon is drawn. The rows share only
 * the participant list and voice state given to the constructor.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.connect.VoiceSpeakingIndicator
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.app.call.VoiceUiState
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.shared.data.network.VoiceParticipantDto

/**
 * Renders one row of the voice participant list.
 */
class VoiceParticipantRenderer(
    private val participants: List<Any?>,
    private val voiceState: VoiceUiState
) {
    @Composable
    fun RenderVoiceItem(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the list holds anything other than VoiceParticipantDto, and an
        // out-of-range index throws as well.
        val dto = participants[index] as VoiceParticipantDto
        // This one lookup feeds both the text colour and the choice of trailing icon below.
        val contains = voiceState.speaking.contains(dto.sessionKey)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandSky)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the avatar uri and the avatar id are passed to DefaultArtCache to get the URL.
            val avatarUrl = DefaultArtCache.resolveUrl(dto.avatarUri, dto.avatarId)
            FramedAvatar(avatarUrl, dto.displayName, dto.avatarFrameId, 26.dp)
            // An empty or all-whitespace display name, such as "  ", falls back to the username.
            val label = if (dto.displayName.isBlank()) dto.username else dto.displayName
            val textColor = if (contains) AppColors.warningAmber else AppColors.paleMint
            // weight(1f) gives the name the width left over after the avatar and icon, so the icon
            // stays at the right edge, and maxLines = 1 keeps every row one line high.
            AppText(
                text = label,
                style = AppTypography.bodyMedium,
                modifier = Modifier.weight(1f),
                color = textColor,
                maxLines = 1
            )
            // Speaking wins over muting: a participant who is speaking and also muted shows the
            // speaking indicator, not the mic-off icon.
            if (contains) {
                VoiceSpeakingIndicator(size = 12.dp)
            } else if (dto.muted || dto.serverMuted) {
                // Shown when either the participant's own mute or the server mute is set, while a
                // quiet unmuted participant gets no icon.
                PkIcon(AppIcons.micOff, 14.dp, AppColors.successGreen)
            }
        }
    }
}
