/*
 * Holds one content item as Gson reads it from JSON. Every constructor parameter has a default, so
 * fields missing from the response stay zero, empty, false or null. Screenshots and author are
 * private and are read only through accessors that turn a null into an empty list or an empty
 * author.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

/**
 * Screenshots are read from the JSON key screenshots into rawScreenshots, so renaming that
 * property does not change the wire name.
 */
data class ContentItemDto(
    val id: Long = 0L,
    val kind: String = "",
    val title: String = "",
    val category: String = "",
    val version: String = "",
    val description: String = "",
    val url: String = "",
    val host: String = "",
    val coverUri: String? = null,
    val coverMediaId: String? = null,
    @SerializedName("screenshots")
    private val rawScreenshots: List<ContentImageDto>? = null,
    val status: String = "",
    val rejectReason: String? = null,
    val linkDead: Boolean = false,
    val clicks: Long = 0L,
    val rating: Double = 0.0,
    val ratingCount: Int = 0,
    val myRating: Int = 0,
    val isMine: Boolean = false,
    private val author: ContentAuthorDto? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
) {
    /** Скриншоты; пустой список, если сервер их не прислал. */
    val screenshots: List<ContentImageDto> get() = rawScreenshots.orEmpty()

    /** Автор; пустой автор, если сервер его не прислал. */
    fun getAuthorOrEmpty(): ContentAuthorDto = author ?: ContentAuthorDto()
}
