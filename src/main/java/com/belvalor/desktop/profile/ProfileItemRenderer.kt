/*
 * Renders one row of a lazy profile list, showing the avatar, display name and username of the
 * profile at the given index. The whole row is clickable, with no visual indication on press and a
 * hand cursor on hover. Each click runs a ProfileConfirmAction built from the click callback, the
 * controller and that row's profile.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppAvatar

/**
 * The profiles list is what renderItem indexes into, so callers must pass indices within its
 * bounds.
 */
internal class ProfileItemRenderer(
    private val profiles: List<UserProfile>,
    private val onClick: () -> Unit,
    private val controller: AppController,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // An index outside profiles throws IndexOutOfBoundsException here.
        val profile = profiles[index]
        // Remembered so that the same interaction source is kept across recompositions of this
        // row.
        val source = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = remember(onClick, controller, profile) { ProfileConfirmAction(onClick, controller, profile) },
                )
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DefaultArtCache builds the image URL from both the avatar URI and the avatar id, and
            // the avatar is drawn at 36 dp.
            AppAvatar(DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId), profile.displayName, 36.dp)
            Column {
                AppText(profile.displayName, AppTypography.labelLarge, maxLines = 1)
                // Strips at most one leading "@" before adding one, so "alice" and "@alice" both
                // show "@alice".
                AppText("@" + profile.username.removePrefix("@"), AppTypography.bodySmall, maxLines = 1)
            }
        }
    }
}
