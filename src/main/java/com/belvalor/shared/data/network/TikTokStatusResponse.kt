/*
 * Bundles the account, a capability list and manual ingest status; each has a default, so
 * TikTokStatusResponse() needs no arguments.
 */
package com.belvalor.shared.data.network

data class TikTokStatusResponse(
    val account: TikTokAccount = TikTokAccount(),
    val capabilities: List<String> = emptyList(),
    val manualIngest: TikTokManualIngestStatus = TikTokManualIngestStatus()
)
