/*
 * Bundles roles with permission and icon lists; each may be null, so readers must check before
 * use.
 */
package com.belvalor.shared.data.network

data class CommunityRolesResponse(
    val roles: List<CommunityRole>? = null,
    val permissions: List<String>? = null,
    val icons: List<String>? = null
)
