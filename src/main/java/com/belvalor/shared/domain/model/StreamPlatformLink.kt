/*
 * Pairs a platform name with its watch URL, both defaulting to empty.
 */
package com.belvalor.shared.domain.model

data class StreamPlatformLink(
    val platform: String = "",
    val watchUrl: String = ""
)
