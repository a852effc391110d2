/*
 * Holds a request to start a stream: callers must pass title and description, every other field
 * has a default, and scheduledAt defaults to null.
 */
package com.belvalor.shared.data.network

data class StartStreamRequest(
    val title: String,
    val description: String,
    val category: String = "",
    val coverMediaId: String = "",
    val coverMode: String = "auto",
    val sourceType: String = "external",
    val quality: String = "auto",
    val microphoneEnabled: Boolean = false,
    val visibility: String = "public",
    val orientation: String = "landscape",
    val forcePickleOnly: Boolean = false,
    val scheduledAt: String? = null
)
