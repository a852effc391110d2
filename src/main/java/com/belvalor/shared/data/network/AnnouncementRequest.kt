/*
 * Builds an announcement payload where only text must be supplied; other fields default empty.
 */
package com.belvalor.shared.data.network

data class AnnouncementRequest(
    val title: String = "",
    val text: String,
    val buttonText: String = "",
    val buttonUrl: String = ""
)
