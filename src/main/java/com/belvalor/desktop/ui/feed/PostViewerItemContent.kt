/*
 * Draws a single row of a lazy viewer list, reading the viewer at the given index from the list
 * passed at construction.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.PostViewer
import com.belvalor.desktop.ui.components.AppAvatar

// Renders one viewer row: avatar, display name and handle.
class PostViewerItemContent(
	private val viewers: List<PostViewer>,
) {
	@Composable
	fun LazyItemScope.renderItem(
		index: Int,
	) {
		// The index must lie within the bounds of viewers, otherwise this list access throws.
		val viewer = viewers[index]
		Row(
			horizontalArrangement = Arrangement.spacedBy(10.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// The avatar address comes from the shared art cache, given both the viewer's avatar
			// URI and avatar id.
			AppAvatar(
				url = DefaultArtCache.resolveUrl(viewer.avatarUri, viewer.avatarId),
				name = viewer.displayName,
				size = 34.dp,
			)
			Column {
				AppText(viewer.displayName, style = AppTypography.labelLarge, maxLines = 1)
				// Strips one leading @ before adding it back, so "anna" and "@anna" both show as
				// "@anna".
				AppText("@${viewer.username.removePrefix("@")}", style = AppTypography.bodySmall, maxLines = 1)
			}
		}
	}
}
