/*
 * Holds one page of chat lines, a flag for further pages, and optional pinned lines.
 */
package com.belvalor.desktop.app.chat

class LinePage(
    val lines: List<ChatLine>,
    val hasMore: Boolean,
    val pinned: List<ChatLine>?,
)
