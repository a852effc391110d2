package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.FriendStatus
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppText

/**
 * Item content for the feed's lazy list of friend statuses:
 * a clickable tile with a clipped, bordered avatar, the friend's name and the status text.
 */
internal class FeedItemContent2(
    private val items: List<FriendStatus>,
    private val controller: AppController,
) {

    /**
     * Must be called inside a lazy list's item scope; index selects the status from items, so it
     * must lie within 0 until items.size or the lookup throws.
     */
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val status = items[index]
        // Remembered so the same interaction source survives recomposition; it is handed to
        // clickable with indication set to null, so clicks show no ripple or pressed effect.
        val removeInteraction = remember { MutableInteractionSource() }
        // Keyed on controller and status, so a new RemoveClickAction is built only when either
        // changes and the click handler otherwise stays the same object across recompositions.
        val removeClick = remember(controller, status) { RemoveClickAction(controller, status) }
        // The whole 92dp-wide column is the click target and shows a hand cursor on hover.
        Column(
            modifier = Modifier.width(92.dp)
                .pointerHoverIcon(PointerIcon.Hand).clickable(interactionSource = removeInteraction, indication = null, onClick = removeClick),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Modifier order matters: clipping first makes the amber background take the cut
            // shape, and the 2dp padding inside it leaves an amber ring, so the 52dp avatar sits
            // in a 56dp box.
            Box(
                modifier = Modifier.clip(AppAssets.cutLarge).background(AppColors.warningAmber).padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                AppAvatar(DefaultArtCache.resolveUrl(status.friend.avatarUri, status.friend.avatarId), status.friend.displayName, 52.dp)
            }
            AppText(status.friend.displayName, AppTypography.bodySmall, maxLines = 1, color = AppColors.paleMint)
            // Uses AppText's default color, unlike the name above.
            AppText(status.text, AppTypography.bodySmall, maxLines = 1)
        }
    }
}
