package com.belvalor.shared.data.network

/** Wrapper returned by the backend. */
data class YouTubeStatusResponse(
    val account: YouTubeAccount = YouTubeAccount(),
    val apiManagedFields: List<String> = emptyList(),
    val studioOnlyFields: List<String> = emptyList(),
)
