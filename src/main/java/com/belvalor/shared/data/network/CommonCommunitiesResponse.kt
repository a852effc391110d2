package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

// Response для общих сообществ
data class CommonCommunitiesResponse(
    @SerializedName("communities") val rawCommunities: List<CommonCommunity>? = null
) {
    // Безопасный доступ - гарантирует non-null
    val communities: List<CommonCommunity> get() = rawCommunities ?: emptyList()
}
