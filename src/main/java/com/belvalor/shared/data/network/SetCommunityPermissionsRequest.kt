/*
 * Holds one flag for each community permission plus a slow-mode interval in seconds. Callers must
 * pass every non-voice flag and the interval, but may leave out the three voice flags.
 */
package com.belvalor.shared.data.network

data class SetCommunityPermissionsRequest(
    val sendText: Boolean,
    val sendPhotos: Boolean,
    val sendVideos: Boolean,
    val sendGifs: Boolean,
    val addMembers: Boolean,
    val pinMessages: Boolean,
    val editProfile: Boolean,
    val slowModeSeconds: Int,
    // Voice permissions default to true.
    val sendVoice: Boolean = true,
    val voiceJoin: Boolean = true,
    val voiceSpeak: Boolean = true,
)
