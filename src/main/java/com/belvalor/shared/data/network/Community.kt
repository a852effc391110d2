/*
 * Models one community read from the network, with Gson mapping JSON keys onto the constructor
 * fields and three renamed keys onto nullable raw lists. Derived getters turn those lists into
 * non-null ones and read the role string to answer ownership and management questions, which can()
 * combines with the granted permission names.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class Community(
    val id: Long = 0,
    val name: String = "",
    val description: String = "",
    val username: String = "",
    val avatarUri: String? = null,
    val ownerUserId: String = "",
    val ownerDisplayName: String = "",
    val ownerUsername: String = "",
    val memberCount: Int = 0,
    val joined: Boolean = false,
    val role: String = "",
    val permissions: CommunityPermissions = CommunityPermissions(),
    val slowModeSeconds: Int = 0,
    val createdAt: String = "",
    val bannerUri: String? = null,
    val color: String = "",
    val rules: String = "",
    @SerializedName("links") val rawLinks: List<CommunityLink>? = null,
    @SerializedName("games") val rawGames: List<String>? = null,
    val place: CommunityPlace? = null,
    val isPrivate: Boolean = false,
    @SerializedName("myPermissions") val rawMyPermissions: List<String>? = null,
    val myRoleId: Long? = null,
    val pendingRequest: Boolean = false,
    val staffAccess: Boolean = false,
    val channelMuted: Boolean = false,
    val showDescription: Boolean = true,
    val showRules: Boolean = true,
) {
    /** Convenience: the current user owns the community. */
    val ownedByMe: Boolean get() = role == "owner"
    /**
     * Comparison is exact and case-sensitive, so a role of "Admin" yields false.
     */
    val managedByMe: Boolean get() = role == "owner" || role == "admin"
    /**
     * A missing or null list becomes empty, so callers iterate without null checks.
     */
    val links: List<CommunityLink> get() = rawLinks ?: emptyList()
    val games: List<String> get() = rawGames ?: emptyList()
    val myPermissions: List<String> get() = rawMyPermissions ?: emptyList()

    /** Whether the current user holds [permission]. Owners hold every capability. */
    fun can(permission: String): Boolean = ownedByMe || permission in myPermissions
}
