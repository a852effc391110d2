/*
 * Renders one removable GIF thumbnail in a lazy list. renderItem takes the attachment at the given
 * index from items and draws its animated preview, cropped to fill an 84 dp navy box with clipped
 * corners. A close button sits over the top-end corner. The button's click handler is a
 * RemoveAttachmentAction built from that GIF and the shared mutable state, so both the list and
 * the button depend on the same state object.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.components.AppIconButton

/** Один элемент ленивого списка GIF-вложений. */
internal class FeedItemContent(
    val items: List<Attachment.Gif>,
    val appViewModel: AppViewModel,
    val state: MutableState<List<Attachment.Gif>>,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or this access throws, so the lazy list's item
        // count has to match items.
        val gif = items[index]
        Box(
            modifier =
            Modifier
                .size(84.dp)
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandNavy),
        ) {
            // When previewUrl is null no image is drawn, and only the navy background and the
            // close button show.
            gif.previewUrl?.let { AnimatedImage(it, Modifier.fillMaxSize(), ContentScale.Crop) }
            Box(
                modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .background(Color.Black.copy(alpha = 0.7f)),
            ) {
                // appViewModel.pickByLanguage chooses the label from Russian, English and German
                // variants. remember(gif) reuses the same action across recompositions and builds
                // a new one only when the GIF changes.
                AppIconButton(
                    icon = AppIcons.close,
                    contentDescription = appViewModel.pickByLanguage("Убрать", "Remove", "Entfernen"),
                    onClick = remember(gif) { RemoveAttachmentAction(gif, state) },
                    size = 22.dp,
                    tint = Color.White,
                )
            }
        }
    }
}
