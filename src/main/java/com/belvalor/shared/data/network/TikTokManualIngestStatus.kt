/*
 * Manual ingest status with support, configuration and key preview; defaults empty/false.
 */
package com.belvalor.shared.data.network

data class TikTokManualIngestStatus(
    val supported: Boolean = false,
    val configured: Boolean = false,
    val enabled: Boolean = false,
    val serverUrl: String = "",
    val keyPreview: String = ""
)
