package com.belvalor.desktop.app.update

/**
 * The signed update manifest: the release [version], the installer's [url], [sha256] and [size],
 * the [minimumVersion] below which the update is required, and [notes] by language code.
 */
data class UpdateManifest(
    val version: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val minimumVersion: String? = null,
    val notes: Map<String, String>? = null,
)
