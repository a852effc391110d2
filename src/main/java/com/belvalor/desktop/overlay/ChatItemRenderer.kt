/*
 * Draws one chat entry of a lazy list inside a clipped, padded, translucent black box whose
 * opacity follows alpha.
 */
package com.belvalor.desktop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.desktop.ui.stream.renderChatItem
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.shared.domain.model.LiveStreamChatItem

class ChatItemRenderer(
    private val items: List<LiveStreamChatItem>,
    private val alpha: Float,
    private val stream: LiveStreamViewModel,
    private val app: AppController
) {
    @Composable
    fun renderChatItem(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Background opacity is alpha times 0.35, capped at 0.30. For example, alpha 0.5 gives
        // 0.175, while alpha 1.0 gives 0.35 and is held to 0.30, so the box never goes past 30%
        // black.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutMedium)
                .background(Color.Black.copy(alpha = (alpha * 0.35f).coerceAtMost(0.30f)))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // With three arguments this call resolves to the imported renderChatItem, not to this
            // two-argument member.
            renderChatItem(item, stream, app)
        }
    }
}
