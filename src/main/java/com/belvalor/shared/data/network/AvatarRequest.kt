/*
 * Request body that names the avatar by its id.
 */
package com.belvalor.shared.data.network

data class AvatarRequest(
    val avatarId: String
)
