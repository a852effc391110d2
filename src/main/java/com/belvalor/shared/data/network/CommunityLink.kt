/*
 * Pairs a title with a URL string, both defaulting to empty.
 */
package com.belvalor.shared.data.network

data class CommunityLink(
    val title: String = "",
    val url: String = "",
)
