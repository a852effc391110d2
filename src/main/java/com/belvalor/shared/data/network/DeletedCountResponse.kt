/*
 * Response carrying a count of deleted items, zero when not supplied.
 */
package com.belvalor.shared.data.network

data class DeletedCountResponse(
    val deleted: Long = 0
)
