/*
 * Carries the name, color, icon and permissions for a role; unlike CommunityRole, every field here
 * has no default.
 */
package com.belvalor.shared.data.network

data class CommunityRoleRequest(
    val name: String,
    val color: String,
    val icon: String,
    val permissions: List<String>
)
