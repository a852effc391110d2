package com.belvalor.shared.data.network

/**
 * Block graph scoped to the caller. `blockedByMe` = usernames the caller has blocked;
 * `blockedMe` = users who blocked the caller. Either list may be null.
 */
data class BlockRelations(
    val blockedByMe: List<String>? = null,
    val blockedMe: List<String>? = null,
) {
    /** Union of both directions. */
    val hidden: Set<String>
        get() = (blockedByMe.orEmpty()).toSet() + (blockedMe.orEmpty())
}
