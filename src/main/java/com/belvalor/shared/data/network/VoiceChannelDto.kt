/*
 * Carries one voice channel's settings and, optionally, its current participants; every field has
 * a default value.
 */
package com.belvalor.shared.data.network

data class VoiceChannelDto(
    val id: Long = 0,
    val communityId: Long = 0,
    val name: String = "",
    val userLimit: Int = 0,
    val position: Int = 0,
    val participants: List<VoiceParticipantDto>? = null,
    val joinMuted: Boolean = false,
    val defaultVolume: Int = 100,
)
