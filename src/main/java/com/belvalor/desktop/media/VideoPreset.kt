package com.belvalor.desktop.media

/**
 * A video quality target: short-side resolution, frame rate, a video bitrate
 * in kbps, and the descriptor string used for the API.
 */
enum class VideoPreset(
    val shortSide: Int,
    val fps: Int,
    val kbps: Int,
    val api: String,
) {
    /**
     * Rates are in kbps; each 30 fps preset uses less bitrate than its 60 fps twin at the same
     * resolution.
     */
    P1080F60(1080, 60, 6000, "1080p60"),
    P1080F30(1080, 30, 4500, "1080p30"),
    P720F60(720, 60, 4500, "720p60"),
    P720F30(720, 30, 3000, "720p30"),
}
