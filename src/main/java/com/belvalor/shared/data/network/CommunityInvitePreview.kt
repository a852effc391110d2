/*
 * Bundles an invite's community, status, name, expiry and ban flag, each with a default.
 */
package com.belvalor.shared.data.network

data class CommunityInvitePreview(
    val community: Community? = null,
    val status: String = "active",
    val name: String = "",
    val expiresAt: String? = null,
    val banned: Boolean = false,
)
