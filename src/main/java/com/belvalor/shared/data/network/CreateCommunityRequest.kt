/*
 * Request body for creating a community; only name and description must be supplied, and every
 * other field has a default.
 */
package com.belvalor.shared.data.network

data class CreateCommunityRequest(
    val name: String,
    val description: String,
    val username: String = "",
    val avatarMediaId: String? = null,
    val inviteUserIds: List<String> = emptyList()
)
