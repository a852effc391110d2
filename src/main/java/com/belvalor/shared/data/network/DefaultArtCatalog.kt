/*
 * Maps JSON avatar and cover lists and exposes filtered views of them.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class DefaultArtCatalog(
    @SerializedName("avatars") val rawAvatars: List<DefaultPictureDto>? = null,
    @SerializedName("covers") val rawCovers: List<DefaultPictureDto>? = null
) {
    /**
     * Refiltered on each read: a null list yields empty, and entries with a blank id or url are
     * dropped.
     */
    val avatars: List<DefaultPictureDto> get() = rawAvatars.orEmpty().filter { it.id.isNotBlank() && it.url.isNotBlank() }
    val covers: List<DefaultPictureDto> get() = rawCovers.orEmpty().filter { it.id.isNotBlank() && it.url.isNotBlank() }
}
