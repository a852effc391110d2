/*
 * A viewer whose id and names are required and whose avatar fields are optional.
 */
package com.belvalor.shared.domain.model

data class StreamViewer(
    val userId: String,
    val displayName: String,
    val username: String,
    val avatarId: String = "",
    val avatarUri: String? = null
)
