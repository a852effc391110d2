/*
 * Renders one row of a lazy list of stream viewers, with an avatar beside the viewer's display
 * name and handle. The row looks up its viewer by index in the list given at construction. A click
 * on the row runs a ViewerConfirmAction built from the shared callback, the controller and that
 * viewer.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.StreamViewer
import com.belvalor.desktop.ui.components.AppAvatar

internal class ViewerListItem(
	private val viewers: List<StreamViewer>,
	private val onAction: () -> Unit,
	private val appController: AppController,
) {
	@Composable
	fun LazyItemScope.renderItem(
		index: Int
	) {
		// The index must lie within the viewers list; otherwise this throws
		// IndexOutOfBoundsException.
		val viewer = viewers[index]
		// A null indication means a click draws no ripple, while the hand cursor still marks the
		// row as clickable.
		Row(
			modifier = Modifier
					.fillMaxWidth()
					.pointerHoverIcon(PointerIcon.Hand)
					.clickable(
						interactionSource = remember { MutableInteractionSource() },
						indication = null,
						onClick = remember(onAction, appController, viewer) {
							// Keyed on all three values, so a new action and bound run reference
							// are made only when one of them changes.
							ViewerConfirmAction(
								onAction,
								appController,
								viewer
							)::run
						}),
			horizontalArrangement = Arrangement.spacedBy(10.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The 34 dp avatar gets its image URL from the viewer's avatar URI and id.
			AppAvatar(
				DefaultArtCache.resolveUrl(viewer.avatarUri, viewer.avatarId),
				viewer.displayName,
				34.dp
			)
			Column {
				AppText(viewer.displayName, AppTypography.labelLarge, maxLines = 1)
				// removePrefix strips at most one leading "@", so "ann" and "@ann" both show as
				// "@ann", while "@@ann" shows as "@@ann".
				AppText("@" + viewer.username.removePrefix("@"), AppTypography.bodySmall, maxLines = 1)
			}
		}

	}
}
