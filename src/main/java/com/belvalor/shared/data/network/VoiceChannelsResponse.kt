/*
 * Wraps a nullable list of voice channels, so null and an empty list stay distinct.
 */
package com.belvalor.shared.data.network

data class VoiceChannelsResponse(
    val items: List<VoiceChannelDto>? = null,
)
