/*
 * Challenge request whose trustDevice flag is false unless set.
 */
package com.belvalor.shared.data.network

data class ChallengeRequest(
    val challengeToken: String,
    val trustDevice: Boolean = false
)
