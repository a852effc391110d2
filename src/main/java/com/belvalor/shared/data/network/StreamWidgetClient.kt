/*
 * Describes one widget client; approvedAt and lastUsedAt default to null, other fields to empty or
 * false.
 */
package com.belvalor.shared.data.network

data class StreamWidgetClient(
    val id: String = "",
    val label: String = "",
    val approved: Boolean = false,
    val approvedAt: String? = null,
    val lastUsedAt: String? = null,
    val createdAt: String = "",
)
