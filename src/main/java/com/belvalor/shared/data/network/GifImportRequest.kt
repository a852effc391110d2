/*
 * Holds a required slug and purpose; the query defaults to empty and the id to zero.
 */
package com.belvalor.shared.data.network

data class GifImportRequest(
    val slug: String,
    val purpose: String,
    val query: String = "",
    val id: Long = 0L,
)
