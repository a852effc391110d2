/*
 * Holds content hub settings read through Gson: allowed hosts, category lists per kind, level
 * values, a publishing flag, and screenshot and image size limits. The default image limit is 5 ×
 * 1024 × 1024 = 5,242,880 bytes.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class ContentHubConfigDto(
    @SerializedName("allowedHosts")
    private val rawAllowedHosts: List<String>? = null,
    val realmsHost: String = "content-hub.example",
    @SerializedName("categories")
    private val rawCategories: Map<String, List<String>>? = null,
    val minLevel: Int = 5,
    val myLevel: Int = 1,
    val canPublish: Boolean = false,
    val maxScreenshots: Int = 5,
    val maxImageBytes: Long = 5L * 1024 * 1024
) {
    /** Allowed hosts, empty when the server sent none. */
    val allowedHosts: List<String>
        get() = rawAllowedHosts.orEmpty()

    /**
     * A missing map and a missing kind key both give an empty list.
     */
    fun categoriesFor(kind: String): List<String> = rawCategories?.get(kind).orEmpty()
}
