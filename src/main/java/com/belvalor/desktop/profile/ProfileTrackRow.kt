/*
 * Draws one clickable entry of a profile's track list, marking the track that matches the current
 * showcase and starting a showcase update when clicked. The row reads `busy` to disable clicking
 * while it is true. The click builds a `TrackShowcaseAction` that receives the shared `busy` and
 * `message` states as `isLoading` and `error`, along with the caller's coroutine scope and both
 * view models. Album art loads asynchronously and is cropped into a small square.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.ProfileViewModel
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.MusicTrack
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ProfileShowcase

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the full track list so each row is looked up by index, and shares the same showcase, scope
 * and mutable states across every row it draws.
 */
private class ProfileTrackRow(
    private val tracks: List<MusicTrack>,
    private val showcase: ProfileShowcase?,
    private val coroutineScope: CoroutineScope,
    private val profileViewModel: ProfileViewModel,
    private val appViewModel: AppViewModel,
    private val api: PickleApi,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    fun showTrackRow(scope: LazyItemScope, index: Int) {
        // `index` must lie within `tracks`; an out-of-range value throws
        // `IndexOutOfBoundsException`.
        val track = tracks[index]
        // The track currently set in the showcase is highlighted and marked with a check icon.
        val selected = showcase?.track?.id == track.id
        // `remember` keeps one interaction source across recompositions of this row; with
        // `indication = null` the click shows no ripple.
        val rowInteractionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutMedium)
                .background(if (selected) BrandColors.accentGreen.copy(alpha = 0.18f) else AppColors.brandTeal)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = rowInteractionSource,
                    indication = null,
                    enabled = !busy.value
                ) {
                    // A fresh action is built on each click for this row's track, so it always
                    // acts on the track tapped rather than one captured earlier.
                    TrackShowcaseAction(
                        api = api,
                        track = track,
                        scope = coroutineScope,
                        isLoading = busy,
                        error = message,
                        profileViewModel = profileViewModel,
                        appViewModel = appViewModel,
                    ).launchTrack()
                }
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 36 dp square keeps its sky-colored background as a placeholder whenever there is
            // no album art or it has not loaded yet.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(AppAssets.cutMedium)
                    .background(AppColors.brandSky),
            ) {
                if (track.albumArt != null) {
                    AsyncImage(
                        model = track.albumArt,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // `weight(1f)` gives the text column the width left after the thumbnail and icon, so
            // the check icon stays at the right edge and `maxLines = 1` keeps every row one line
            // per field.
            Column(modifier = Modifier.weight(1f)) {
                AppText(track.name, AppTypography.labelLarge, maxLines = 1)
                AppText(track.artists, AppTypography.bodySmall, maxLines = 1)
            }
            if (selected) {
                PkIcon(AppIcons.check, 16.dp, BrandColors.accentGreen)
            }
        }
    }
}
