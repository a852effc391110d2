/*
 * Request body with three settings; each is nullable and stays null unless a caller sets it.
 */
package com.belvalor.shared.data.network

data class CostreamSettingsBody(
    val allowRequests: Boolean? = null,
    val liveStreamId: Long? = null,
    val liveSourceType: String? = null,
)
