/*
 * Holds a like count and a likedByMe flag, defaulting to zero and false.
 */
package com.belvalor.shared.domain.model

data class ProfileLikeState(
    val count: Int = 0,
    val likedByMe: Boolean = false
)
