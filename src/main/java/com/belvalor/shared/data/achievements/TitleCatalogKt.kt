@file:JvmName("TitleCatalogKt")

package com.belvalor.shared.data.achievements

import com.belvalor.shared.data.network.LocalizedText
import com.belvalor.shared.data.settings.AppLanguage

/** Localized string pick; blank texts fall back to English, then Russian. */
fun LocalizedText.pick(language: AppLanguage): String {
    val picked = when (language) {
        // Russian never falls back to another language here; only the final check applies.
        AppLanguage.Russian -> ru
        AppLanguage.German -> de.ifBlank { en }
        else -> en.ifBlank { ru }
    }
    // Final fallback for every language; if Russian is blank too, the blank text is returned.
    return picked.ifBlank { ru }
}

/** The title key for one achievement tier. */
fun achievementTitleKey(key: String, tier: Int): String = "ach:$key:$tier"
