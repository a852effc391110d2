/*
 * Holds one community listed in CommonCommunitiesResponse; each field has a default.
 */
package com.belvalor.shared.data.network

data class CommonCommunity(
    val id: Long = 0L,
    val name: String = "",
    val avatarUri: String? = null,
    val memberCount: Int = 0
)
