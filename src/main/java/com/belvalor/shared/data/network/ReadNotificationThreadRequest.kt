/*
 * Requires a scope, while userId and communityId are optional and default to null.
 */
package com.belvalor.shared.data.network

data class ReadNotificationThreadRequest(
    val scope: String,
    val userId: String? = null,
    val communityId: Long? = null,
)
