/*
 * Renders one row of a lazy list of community messages. For the message at the given index, it
 * shows a 34dp framed avatar, then a column with the display name and the username, each held to
 * one line. The avatar URL comes from DefaultArtCache.resolveUrl, given the message's avatar URI
 * and id.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.FramedAvatar
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityMessageReader

internal class MessageListItemContent(private val messages: List<CommunityMessageReader>) {

    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // There is no bounds check, so the list's item count must equal messages.size.
        val msg = messages[index]
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val imageUrl = DefaultArtCache.resolveUrl(msg.avatarUri, msg.avatarId)
            FramedAvatar(
                imageUrl,
                msg.displayName,
                msg.avatarFrameId,
                34.dp
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                AppText(msg.displayName, AppTypography.labelLarge, maxLines = 1)
                // At most one leading @ is stripped before one is added, so "@abc" and "abc" both
                // show as "@abc".
                AppText(
                    "@" + msg.username.removePrefix("@"),
                    AppTypography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}
