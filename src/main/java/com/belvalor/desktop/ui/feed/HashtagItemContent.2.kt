/*
 * Draws one hashtag as a row in a lazy list, with its name, a localized post count and a subscribe
 * button. Tapping the row runs an OpenHashtagAction built from the controller and the tag. The
 * button runs a HashtagToggleAction that receives the coroutine scope, the API, the controller,
 * the view model and the shared list state.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.domain.model.Hashtag

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.HashtagItem(tag: Hashtag, controller: AppController, viewModel: AppViewModel, scope: CoroutineScope, api: PickleApi, state: MutableState<List<Hashtag>>) {
    // Remembered so the same interaction source lives across recompositions; the clickable gets
    // indication = null, so no press highlight is drawn.
    val hoverSource = remember { MutableInteractionSource() }
    // Clip comes before background so the fill follows the cut shape, and padding comes after
    // clickable so the padded edge is still clickable; width is capped at 640dp.
    Row(
        modifier = Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .clip(AppAssets.cutXLarge)
            .background(AppColors.brandBlue)
            .border(1.dp, AppColors.whiteOverlay8, AppAssets.cutXLarge)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = hoverSource,
                indication = null,
                onClick = remember(controller, tag) { OpenHashtagAction(controller = controller, hashtag = tag) }
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column whatever width the button leaves, and maxLines = 1 keeps
        // a long tag name on one line.
        Column(modifier = Modifier.weight(1f)) {
            AppText(text = "#${tag.name}", style = AppTypography.labelLarge, color = AppColors.warningAmber, maxLines = 1)
            // Strings are passed in Russian, English, German order; with uses = 12 the English
            // choice reads "Posts: 12".
            AppText(
                text = viewModel.pickByLanguage("Постов: ${tag.uses}", "Posts: ${tag.uses}", "Beiträge: ${tag.uses}"),
                style = AppTypography.bodySmall,
            )
        }

        // tag.subscribed drives both the label and the role: Secondary with "Subscribed" when
        // true, Primary with "Subscribe" when false.
        AppButton(
            text = if (tag.subscribed) viewModel.pickByLanguage("Вы подписаны", "Subscribed", "Abonniert") else
                viewModel.pickByLanguage("Подписаться", "Subscribe", "Abonnieren"),
            onClick = remember(tag, scope, api, controller, viewModel) {
                // The remember keys leave out state, so the same MutableState must be passed on
                // every recomposition or the cached action keeps toggling the old one.
                HashtagToggleAction(hashtag = tag, scope = scope, state = state, api = api, app = controller, viewModel = viewModel)
            },
            role = if (tag.subscribed) DisplayRole.Secondary else DisplayRole.Primary,
            height = 32.dp,
            singleLine = true,
        )
    }
}
