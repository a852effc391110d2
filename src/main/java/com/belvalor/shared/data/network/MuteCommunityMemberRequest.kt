/*
 * Carries a community member mute length as a whole minutes count.
 */
package com.belvalor.shared.data.network

data class MuteCommunityMemberRequest(
    val minutes: Int,
)
