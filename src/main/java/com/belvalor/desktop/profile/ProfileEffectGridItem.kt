/*
 * Draws one cell of a lazy grid of profile effects, picking the effect by index from the list
 * passed in. The class keeps that list, the shared selectedId and previewState, and the
 * collaborators the select action needs. renderItem works out selection from selectedId, tracks
 * hover locally and builds an EffectSelectAction that runs on click. A static image shows until
 * the cell is hovered or selected, and then ProfileEffectView takes its place. Each cell reads
 * selectedId.value during composition, so a change to that value recomposes the cells and moves
 * the highlight.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileEffectDto
import kotlinx.coroutines.CoroutineScope

/**
 * One selectable cell of the profile-effect grid.
 *
 * Behaviour:
 *   • hover  → the preview plays the effect in the cell
 *   • click  → runs the select action for the effect; the "Надет" tag
 *              is shown on the currently selected effect.
 */
public class ProfileEffectGridItem(
	items: List<ProfileEffectDto>,
	coroutineScope: CoroutineScope,
	api: PickleApi,
	onSelect: () -> Unit,
	appViewModel: AppViewModel,
	selectedId: MutableState<String>,
	previewState: MutableState<String>,
) {
	private val itemsList: List<ProfileEffectDto> = items
	private val coroutineScope: CoroutineScope = coroutineScope
	private val api: PickleApi = api
	private val onSelect: () -> Unit = onSelect
	private val appViewModel: AppViewModel = appViewModel
	/**
	 * Shared with the caller and handed to the select action; it is compared against each item's
	 * id to decide which cell is selected.
	 */
	private val selectedId: MutableState<String> = selectedId
	/**
	 * Not read by this class itself; it is only forwarded to EffectSelectAction.
	 */
	private val previewState: MutableState<String> = previewState

	/**
	 * Renders the grid cell for the effect at [index].
	 *
	 * Layout:
	 *   ┌──────────────────┐
	 *   │  Preview (13:10) │
	 *   ├──────────────────┤
	 *   │  Effect name     │
	 *   │  [Надет]         │  ← only when isSelected
	 *   └──────────────────┘
	 *
	 * Hover or selection: swaps AsyncImage → ProfileEffectPlayer.
	 */
	@OptIn(ExperimentalComposeUiApi::class)
	@Composable
	public fun renderItem(itemScope: LazyGridItemScope, index: Int): Unit {
		// List.get throws for an index outside the list, so the grid's item count has to match
		// itemsList.size.
		val item: ProfileEffectDto = itemsList.get(index)
		// Only ids are compared; if two effects share an id, both cells show as selected.
		val isSelected: Boolean = item.id == selectedId.value
		// Hover state belongs to this cell's composition and starts false; the pointer Enter and
		// Exit handlers on the Column below flip it.
		val isHovered: MutableState<Boolean> = remember { mutableStateOf(false) }
		// Passed to clickable together with a null indication, so a click draws no press feedback.
		val interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
		// isSelected and item are keys, so the action is rebuilt when the selection or the effect
		// changes; previewState and selectedId are not keys, and the action keeps the state
		// objects it was built with.
		val applyAction: () -> Unit = remember(coroutineScope, api, onSelect, appViewModel, isSelected, item) {
			EffectSelectAction(
				isSelected,
				item,
				coroutineScope,
				previewState,
				api,
				onSelect,
				selectedId,
				appViewModel,
			)
		}
		val shape: Shape = AppAssets.cutLarge
		
		// The same shape is used to clip and to border, so the outline follows the cut corners:
		// 2dp amber when selected, 1dp faint overlay otherwise. Padding comes after clickable, so
		// the padded area also takes clicks.
		Column(modifier = Modifier.clip(shape).background(AppColors.brandSky).border(if (isSelected) 2.dp else 1.dp, if (isSelected) AppColors.warningAmber else AppColors.whiteOverlay8, shape).pointerHoverIcon(PointerIcon.Hand).onPointerEvent(PointerEventType.Enter) { isHovered.value = true }.onPointerEvent(PointerEventType.Exit) { isHovered.value = false }.clickable(interactionSource, null, onClick = applyAction)
		.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start, content = {
			// Preview — effect player while hovered or selected, static image otherwise
			Box(modifier = Modifier.fillMaxWidth().aspectRatio(1.3f).clip(AppAssets.cutMedium).background(AppColors.brandTeal), contentAlignment = Alignment.TopStart, content = {
				if (!isHovered.value && !isSelected) {
					// The thumbnail is preferred; if it is empty or whitespace, staticFrame is
					// used instead.
					val previewRef: String = item.thumbnail.ifBlank { item.staticFrame }
					// When the resolver returns null, nothing is drawn and the teal background
					// shows.
					MediaUrlResolver.resolveMediaUrl(previewRef)?.let { url ->
						AsyncImage(
							url,
							null,
							modifier = Modifier.fillMaxSize(),
							contentScale = ContentScale.Crop,
						)
					}
				} else {
					// Selection also routes here, so the selected cell keeps the effect view after
					// the pointer leaves.
					ProfileEffectView(item.toDomain(), Modifier.fillMaxSize())
				}
			})
			// Name
			AppText(appViewModel.pickByLanguage(item.nameRu, item.nameEn, item.nameDe.ifBlank { item.nameEn }), AppTypography.bodySmall, color = AppColors.paleMint, maxLines = 1)
			// "Надет" selected indicator
			if (isSelected) {
				// Strings go in Russian, English, German order, the same as the name above, where
				// a blank German name falls back to the English one.
				AppText(appViewModel.pickByLanguage("Надет", "Wearing", "Getragen"), AppTypography.bodySmall, color = AppColors.warningAmber, maxLines = 1)
			}
		})
	}
}
