/*
 * Wraps a list of message readers that defaults to empty, never null.
 */
package com.belvalor.shared.data.network

data class CommunityMessageReadersResponse(
    val readers: List<CommunityMessageReader> = emptyList(),
)
