package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.stream.LiveStreamViewModel
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.LiveStreamChatItem
import com.belvalor.shared.domain.model.LiveStreamMessageItem
import com.belvalor.shared.domain.model.LiveStreamSystemItem

/** Одна строка чата эфира: автор и текст сообщения или системное событие. */
@Composable
fun renderChatItem(item: LiveStreamChatItem, viewModel: LiveStreamViewModel, controller: AppController) {
    when (item) {
        is LiveStreamMessageItem ->
            Column(Modifier.fillMaxWidth()) {
                AppText(
                    text = item.message.authorDisplayName.ifBlank { item.message.authorUsername },
                    style = AppTypography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                    color = if (item.message.authorUserId == viewModel.currentUserId) AppColors.warningAmber else AppColors.paleMint,
                    maxLines = 1,
                )
                AppText(text = item.message.text, style = AppTypography.bodySmall)
            }
        is LiveStreamSystemItem ->
            AppText(
                text = item.text,
                style = AppTypography.bodySmall,
                color = AppColors.paleMint.copy(alpha = 0.6f),
                maxLines = 1,
            )
    }
}
