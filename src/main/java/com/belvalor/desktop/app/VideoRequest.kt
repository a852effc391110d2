package com.belvalor.desktop.app

/**
 * A request to open a video.
 *
 * @property url the video link.
 * @property thumbnail the thumbnail link, if any.
 */
internal data class VideoRequest(
    val url: String,
    val thumbnail: String?,
)
