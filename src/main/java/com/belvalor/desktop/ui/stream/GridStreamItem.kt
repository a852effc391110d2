/*
 * Renders one cell of a lazy grid of live streams: the index picks a stream, its category is
 * matched against the current game list, and both go to StreamCard.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.StreamGameDto
import com.belvalor.shared.domain.model.LiveStream

class GridStreamItem(
    val streams: List<LiveStream>,
    val appController: AppController,
    val games: MutableState<List<StreamGameDto>>,
) {
    @Composable
    fun renderGridItem(scope: LazyGridItemScope, index: Int) {
        val s = streams[index]
        // The first game whose id equals the category wins; with no match, game is null.
        val game = games.value.find { it.id == s.category }
        StreamCard(s, game, appController)
    }
}
