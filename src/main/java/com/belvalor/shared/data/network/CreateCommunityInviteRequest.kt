/*
 * Request body for creating an invite; expiresAt defaults to null and maxUses to zero when
 * omitted.
 */
package com.belvalor.shared.data.network

data class CreateCommunityInviteRequest(
    val name: String,
    val expiresIn: String,
    val expiresAt: String? = null,
    val maxUses: Int = 0
)
