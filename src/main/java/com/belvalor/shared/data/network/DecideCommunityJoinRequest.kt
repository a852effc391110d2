/*
 * Carries only an approve flag, with no note field beside it.
 */
package com.belvalor.shared.data.network

data class DecideCommunityJoinRequest(
    val approve: Boolean,
)
