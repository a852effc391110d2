/*
 * One page of hashtags, with the offset to resume from and a flag for whether more items remain.
 */
package com.belvalor.shared.domain.model

data class HashtagPage(val items: List<Hashtag>, val nextOffset: Int, val hasMore: Boolean)
