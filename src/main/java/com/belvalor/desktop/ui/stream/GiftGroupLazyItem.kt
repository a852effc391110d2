/*
 * Draws one grouped-gift row of a lazy list: the sender's avatar and name, the gift's localized
 * name and art when a gift is present, and the group's count. It uses the same adapter shape as
 * the chat item, where invoke forwards its four arguments to a composable lambda that calls
 * renderItem.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.StreamGiftGroupDto
import com.belvalor.desktop.ui.components.AppAvatar

class GiftGroupLazyItem(
    private val items: List<StreamGiftGroupDto>,
    private val appViewModel: AppViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    private fun renderItem(scope: LazyItemScope, index: Int) {
        // Indexes directly, so the caller must pass an index within the list this item was built
        // from.
        val group = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppAvatar(
                url = DefaultArtCache.resolveUrl(group.senderAvatarUri, group.senderAvatarId),
                name = group.senderDisplayName,
                size = 34.dp
            )
            // Weight 1f lets this column take the leftover row width, which pushes the gift art
            // and count to the end; maxLines = 1 cuts long names off instead of wrapping them.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AppText(
                    text = group.senderDisplayName,
                    style = AppTypography.labelLarge,
                    maxLines = 1
                )
                // The gift line is left out when the group has no gift, which leaves only the
                // sender name.
                group.gift?.let { gift ->
                    AppText(
                        text = gift.name(appViewModel.language),
                        style = AppTypography.bodySmall,
                        maxLines = 1
                    )
                }
            }
            // Same null check as above: without a gift, no art is drawn and the count follows the
            // column directly; animation stays off for list rows.
            group.gift?.let { gift ->
                showGiftArt(
                    item = gift,
                    modifier = Modifier.size(36.dp),
                    animate = false
                )
            }
            // The count gets an x prefix, so a count of 3 reads x3.
            AppText(
                text = "x${group.count}",
                style = AppTypography.labelLarge,
                color = AppColors.lightYellow,
                maxLines = 1
            )
        }
    }

    // A composable lambda compiles to a function that also takes the composer and its change flags.
    private val content: @Composable (LazyItemScope, Int) -> Unit = { scope, index -> renderItem(scope, index) }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(p1, p2, p3, p4)
    }
}
