/*
 * Request body that saves stream settings: server URL, stream key and whether streaming is
 * enabled.
 */
package com.belvalor.shared.data.network

data class KickSaveRequest(
    val serverUrl: String,
    val streamKey: String,
    val enabled: Boolean,
)
