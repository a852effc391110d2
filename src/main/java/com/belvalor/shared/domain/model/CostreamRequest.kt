/*
 * Carries one request's id, the sender's stream and the sender's identity; every field has a
 * default.
 */
package com.belvalor.shared.domain.model

data class CostreamRequest(
    val id: Long = 0,
    val fromStreamId: Long = 0,
    val fromUserId: String? = null,
    val fromUsername: String? = null,
    val fromDisplayName: String? = null,
    val createdAt: String? = null,
)
