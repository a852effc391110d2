/*
 * Request fields for manual ingest; every field defaults to empty or false.
 */
package com.belvalor.shared.data.network

data class TikTokManualIngestRequest(
    val serverUrl: String = "",
    val streamKey: String = "",
    val enabled: Boolean = false
)
