/*
 * Wraps a required list of game strings that has no default value.
 */
package com.belvalor.shared.domain.model

data class FavoriteGamesRequest(
    val games: List<String>,
)
