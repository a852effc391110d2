/*
 * Draws one leaderboard row per call from the entry at the given index.
 */
package com.belvalor.desktop.leaderboard.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.LeaderboardEntry

class LeaderboardItemContent(
	private val entries: List<LeaderboardEntry>,
	private val controller: AppController
) {
	@Composable
	fun renderItem(scope: LazyItemScope, index: Int) {
		// Index must lie within entries, or the list lookup throws.
		val entry = entries[index]
		EntryRow(entry, controller)
	}
}
