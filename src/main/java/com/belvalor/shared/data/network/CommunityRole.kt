/*
 * Describes a role: display fields, position, member count and a permission list read through a
 * null-safe accessor.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class CommunityRole(
    val id: Long = 0L,
    val name: String = "",
    val color: String = "",
    val icon: String = "",
    val position: Int = 0,
    @SerializedName("permissions") val rawPermissions: List<String>? = null,
    val memberCount: Int = 0
) {
    /**
     * Returns an empty list when the permissions key was absent or null, so callers need no null
     * check.
     */
    val permissions: List<String>
        get() = rawPermissions ?: emptyList()
}
