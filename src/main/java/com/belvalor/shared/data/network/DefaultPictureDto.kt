/*
 * Holds a default picture's id, image URL and names in three languages, with a lookup that picks
 * the caller's language.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.data.settings.AppLanguage

data class DefaultPictureDto(
    val id: String = "",
    val url: String = "",
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = ""
) {
    fun name(language: AppLanguage): String {
        val localized = when (language) {
            AppLanguage.Russian -> nameRu
            AppLanguage.German -> nameDe.ifBlank { nameEn }
            else -> nameEn
        }
        // A blank pick falls back to English, then the id: German with blank German and English
        // names yields the id.
        return localized.ifBlank { nameEn.ifBlank { id } }
    }
}
