/*
 * Click handler that adds or removes one game id in the shared selection list, writing a new list
 * each time.
 */
package com.belvalor.desktop.profile

import androidx.compose.runtime.MutableState

import com.belvalor.shared.data.network.StreamGameDto

/**
 * isSelected is fixed at construction, so the instance must be rebuilt whenever the game's
 * selection changes.
 */
internal class ToggleGameSelection(
    private val isSelected: Boolean,
    private val game: StreamGameDto,
    private val selectedGames: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // At most 8 games can be selected; further additions are ignored.
        selectedGames.value = if (isSelected) {
            // Removes the first occurrence of the id, e.g. three selected ids become two.
            selectedGames.value - game.id
        } else if (selectedGames.value.size < 8) {
            // The id is appended, so the list keeps click order.
            selectedGames.value + game.id
        } else {
            selectedGames.value
        }
    }
}
