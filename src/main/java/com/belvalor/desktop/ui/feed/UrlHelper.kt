/*
 * Checks https links and picks localized labels for opening them.
 */
package com.belvalor.desktop.ui.feed

import com.belvalor.desktop.app.AppViewModel

object UrlHelper {
    fun isHttpsUrl(value: String): Boolean {
        val candidate = value.trim()
        return candidate.startsWith("https://") && candidate.length > 8 && candidate.none(Char::isWhitespace)
    }

    fun openLinkLabel(url: String, appViewModel: AppViewModel): String = if (url.startsWith("https://t.me/")) {
        appViewModel.pickByLanguage("Перейти в Telegram канал", "Open the Telegram channel", "Telegram-Kanal öffnen")
    } else {
        appViewModel.pickByLanguage("Открыть", "Open", "Öffnen")
    }
}
