/*
 * A notification with its type, target entity, free-form payload and optional acting-user details.
 */
package com.belvalor.shared.domain.model

import com.google.gson.annotations.SerializedName

data class AppNotification(
    val id: Long,
    val type: String,
    val entityId: String? = null,
    @SerializedName("payload")
    val rawPayload: Map<String, Any?>? = null,
    val readAt: String? = null,
    val createdAt: String,
    val actorUserId: String? = null,
    val actorDisplayName: String? = null,
    val actorUsername: String? = null,
    val actorAvatarId: String? = null,
    val actorAvatarUri: String? = null,
    val actorAvatarFrameId: String? = null
) {
    val isRead: Boolean get() = readAt != null
    /**
     * Never null: an absent payload becomes an empty map.
     */
    val payload: Map<String, Any?> get() = rawPayload ?: emptyMap()
}
