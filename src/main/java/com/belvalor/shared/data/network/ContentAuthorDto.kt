/*
 * Describes a content author's identity and avatar, where only avatarUri is nullable and the other
 * fields default to empty strings.
 */
package com.belvalor.shared.data.network

data class ContentAuthorDto(
    val id: String = "",
    val displayName: String = "",
    val username: String = "",
    val avatarId: String = "",
    val avatarUri: String? = null,
    val avatarFrameId: String = "",
)
