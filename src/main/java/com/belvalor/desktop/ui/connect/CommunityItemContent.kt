/*
 * Lazy-list row content: invoke receives a row index and draws the community at that index through
 * connectCommunity.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.Community

internal class CommunityItemContent(
    private val items: List<Community>,
    private val appController: AppController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(scope: LazyItemScope, index: Int) {
        // The list is captured at construction; an index outside it throws
        // IndexOutOfBoundsException.
        val item = items[index]
        connectCommunity(item, appController)
    }
}
