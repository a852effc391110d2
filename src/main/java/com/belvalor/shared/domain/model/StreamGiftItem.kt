/*
 * Gift with code, price, payout, localized names and image URLs.
 */
package com.belvalor.shared.domain.model

import com.belvalor.shared.data.settings.AppLanguage

data class StreamGiftItem(
    val code: String = "",
    val price: Int = 0,
    val payout: Int = 0,
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = "",
    val animatedUrl: String = "",
    val staticUrl: String = ""
) {
    /**
     * German falls back to English, and any blank result then falls back to Russian, then to code.
     */
    fun name(language: AppLanguage): String = when (language) {
        AppLanguage.Russian -> nameRu
        AppLanguage.German -> nameDe.ifBlank { nameEn }
        else -> nameEn
    }.ifBlank {
        nameRu.ifBlank { code }
    }

    /**
     * Prices above 15, such as 16, count as premium.
     */
    val isPremium: Boolean get() = price > 15
}
