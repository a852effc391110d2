/*
 * Starts with an empty query and item list, not loading, and no error.
 */
package com.belvalor.shared.domain.model

data class FriendsState(
    val query: String = "",
    val items: List<UserProfile> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
