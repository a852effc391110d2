/*
 * Request body describing a share of one object; recipient ids and external id default to empty.
 */
package com.belvalor.shared.data.network

data class ShareEventRequest(
    val objectType: String,
    val objectId: String,
    val recipientIds: List<String> = emptyList(),
    val externalId: String = "",
)
