/*
 * App languages, each pairing a stored code with its native label.
 */
package com.belvalor.shared.data.settings

enum class AppLanguage(
    val code: String,
    val displayName: String
) {
    Russian("ru", "Русский"),
    English("en", "English"),
    German("de", "Deutsch");

    companion object {
        fun fromCode(code: String?): AppLanguage {
            // Null or unknown codes fall back to Russian.
            return entries.firstOrNull { it.code == code } ?: Russian
        }
    }
}
