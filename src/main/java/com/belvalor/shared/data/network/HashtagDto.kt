package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.Hashtag

/**
 * Owner fields are nullable. A null owner id is filled from the current user when mapped to the
 * domain model, and the display name and username pass through unchanged, possibly null.
 */
data class HashtagDto(
    val name: String,
    val uses: Int,
    val subscribed: Boolean,
    val ownerUserId: String? = null,
    val ownerDisplayName: String? = null,
    val ownerUsername: String? = null
) {
    // A hashtag without an explicit owner belongs to the current user.
    fun toDomain(currentUserId: String): Hashtag = Hashtag(
        name = name,
        ownerUserId = ownerUserId ?: currentUserId,
        uses = uses,
        subscribed = subscribed,
        ownerDisplayName = ownerDisplayName,
        ownerUsername = ownerUsername
    )
}
