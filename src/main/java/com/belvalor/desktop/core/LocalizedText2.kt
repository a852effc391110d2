package com.belvalor.desktop.core

import com.belvalor.shared.data.network.ApiErrorLanguage
import com.belvalor.shared.data.settings.AppLanguage

/** Picks a localized string using the same [ApiErrorLanguage] the API layer uses. */
fun localized(
    ru: String,
    en: String,
    de: String,
): String = when (ApiErrorLanguage.current) {
    // Any language other than Russian or German falls back to English.
    AppLanguage.Russian -> ru
    AppLanguage.German -> de
    else -> en
}
