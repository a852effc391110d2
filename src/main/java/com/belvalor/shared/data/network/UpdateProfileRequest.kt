/*
 * Carries the display name, username and bio for a profile update; each is required and non-null.
 */
package com.belvalor.shared.data.network

data class UpdateProfileRequest(
    val displayName: String,
    val username : String,
    val bio: String,
)
