package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/** A community's automod settings. */
data class CommunityAutomod(
    // Read through words/allowedDomains, which fall back to an empty list when these are null.
    @SerializedName("words") val rawWords: List<String>? = null,
    val useCommonList: Boolean = false,
    val links: String = "allow",
    @SerializedName("allowedDomains") val rawAllowedDomains: List<String>? = null,
    val newcomerLinkHours: Int = 0,
    val floodCount: Int = 0,
    val floodSeconds: Int = 10,
    val caps: Boolean = false,
    val action: String = "delete",
    val muteMinutes: Int = 10,
) {
    /**
     * Gson fills fields by reflection and can leave rawWords null even with a default, so callers
     * should read words, which yields an empty list rather than null.
     */
    val words: List<String> get() = rawWords ?: emptyList()
    /**
     * Same fallback as words: a missing or null allowedDomains in the JSON reads as an empty list.
     */
    val allowedDomains: List<String> get() = rawAllowedDomains ?: emptyList()
}
