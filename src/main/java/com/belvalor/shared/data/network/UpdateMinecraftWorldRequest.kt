/*
 * Holds the settings for a Minecraft world update; only name is required.
 */
package com.belvalor.shared.data.network

/**
 * communityId and topicId stay null unless set.
 */
data class UpdateMinecraftWorldRequest(
    val name: String,
    val description: String = "",
    val avatarMediaId: String? = null,
    val theme: String = "social",
    val useWorldName: Boolean = false,
    val version: String = "Bedrock latest",
    val communityId: Long? = null,
    val topicId: Long? = null,
)
