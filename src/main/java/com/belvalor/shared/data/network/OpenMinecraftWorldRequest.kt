/*
 * Bundles the settings for opening a Minecraft world, where only name is required. The rest
 * default to a social theme, "Bedrock latest" on port 19132, with password, bypass, community and
 * topic left unset.
 */
package com.belvalor.shared.data.network

data class OpenMinecraftWorldRequest(
    val name: String,
    val description: String = "",
    val avatarMediaId: String? = null,
    val theme: String = "social",
    val useWorldName: Boolean = false,
    val version: String = "Bedrock latest",
    val port: Int = 19132,
    val edition: String? = null,
    val password: String? = null,
    val passwordBypass: WorldPasswordBypassDto? = null,
    val communityId: Long? = null,
    val topicId: Long? = null,
)
