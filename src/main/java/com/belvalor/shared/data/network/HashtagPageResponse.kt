/*
 * One page of hashtags, plus an offset and a flag for paging further.
 */
package com.belvalor.shared.data.network

data class HashtagPageResponse(
    val items: List<HashtagDto>,
    val nextOffset: Int,
    val hasMore: Boolean,
    val sort: String,
    val scope: String,
)
