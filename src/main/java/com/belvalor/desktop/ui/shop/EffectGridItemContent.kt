/*
 * Builds the grid cell for the effect at index n. It wraps EffectCardContent in FrameCard, passing
 * the item's equipped flag and a SelectEffectAction that writes this item into the shared
 * selection state.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.shared.data.network.ProfileEffectDto

internal class EffectGridItemContent(private val items: List<ProfileEffectDto>, private val state: MutableState<ProfileEffectDto?>, private val appViewModel: AppViewModel, private val controller: AppController) {
    @Composable
    fun EffectGridItem(scope: LazyGridItemScope, n: Int) {
        val item = items[n]
        // remember(item) reuses one action across recompositions and creates a new one only when
        // the item changes.
        FrameCard(item.equipped, remember(item) {
            SelectEffectAction(item, state)
        }) {
            EffectCardContent(appViewModel, item, controller).EffectCard(this)
        }
    }
}
