/*
 * Holds the data for a community profile update, where only name, description and username have no
 * default.
 */
package com.belvalor.shared.data.network

/**
 * Most optional fields default to null; removeBanner alone defaults to false.
 */
data class UpdateCommunityProfileRequest(
    val name: String,
    val description: String,
    val username: String,
    val avatarMediaId: String? = null,
    val bannerMediaId: String? = null,
    val removeBanner: Boolean = false,
    val color: String? = null,
    val rules: String? = null,
    val links: List<CommunityLink>? = null,
    val games: List<String>? = null,
    val place: CommunityPlace? = null,
    val isPrivate: Boolean? = null,
    val showDescription: Boolean? = null,
    val showRules: Boolean? = null,
)
