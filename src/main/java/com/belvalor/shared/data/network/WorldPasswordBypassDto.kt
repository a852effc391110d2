package com.belvalor.shared.data.network

/**
 * Per-world fine-grained bypass for the password prompt.
 */
data class WorldPasswordBypassDto(
    val friends: Boolean = false,
    val followers: Boolean = false,
    val userIds: List<String> = emptyList()
) {
    /**
     * True only when no friend, follower or listed-user bypass is set, meaning everyone gets the
     * password prompt.
     */
    val isEmpty: Boolean get() = !friends && !followers && userIds.isEmpty()
}
