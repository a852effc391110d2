/*
 * Draws one friend row: a 28 dp avatar, the friend's display name, and a short "invited" label
 * when the friend's user id is in the invited set. The row reads invitedFriends.value while
 * composing, so replacing that set makes the row recompose and show or hide the label.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.desktop.ui.components.AppAvatar

class InviteRowContent(
    private val profile: UserProfile,
    private val appVm: AppViewModel,
    private val invitedFriends: MutableState<Set<String>>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val url = DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId)
            val title = profile.displayName
            val size = 28.dp
            AppAvatar(url, title, size)

            val friendName = profile.displayName
            val fontStyle = AppTypography.bodyMedium
            // Weight 1 gives the name all the width the avatar and label leave, which keeps the
            // label at the row's end. A limit of one line keeps long names from making the row
            // taller.
            val modifier = Modifier.weight(1.0f)
            val colorValue = AppColors.paleMint
            val maxLines = 1
            AppText(friendName, fontStyle, modifier, colorValue, maxLines = maxLines)

            // Reading the state here ties this composable to it, so the label appears as soon as
            // the set gains this user id.
            val invited = invitedFriends.value
            if (invited.contains(profile.userId)) {
                // appVm picks one of the three translations.
                val invitedText = appVm.pickByLanguage("Позван", "Invited", "Eingeladen")
                val invitedFont = AppTypography.bodySmall
                AppText(invitedText, invitedFont)
            }
        }
    }
}
