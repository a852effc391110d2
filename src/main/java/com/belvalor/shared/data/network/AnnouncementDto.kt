/*
 * Describes one announcement, with optional button text and URL that default to empty strings.
 */
package com.belvalor.shared.data.network

data class AnnouncementDto(
    val id: Long = 0,
    val title: String = "",
    val text: String = "",
    val createdAt: String = "",
    val buttonText: String = "",
    val buttonUrl: String = ""
)
