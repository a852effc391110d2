/*
 * Carries a list of user ids for one request, with no default.
 */
package com.belvalor.shared.data.network

data class WorldInviteRequest(
    val userIds: List<String>
)
