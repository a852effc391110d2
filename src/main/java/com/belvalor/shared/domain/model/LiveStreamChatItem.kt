/*
 * Sealed type for live-stream chat items, each exposing a string stableId.
 */
package com.belvalor.shared.domain.model

sealed interface LiveStreamChatItem {
	val stableId: String
}
