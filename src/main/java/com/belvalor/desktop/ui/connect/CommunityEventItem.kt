/*
 * Renders one lazy-list row by fetching the event at the row index and handing it to EventCard.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.CommunityEvent

class CommunityEventItem(
    private val events: List<CommunityEvent>,
    private val appController: AppController
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within events, or get throws.
        val event = events.get(index)
        EventCard(event, appController, false, true, { }, { })
    }
}
