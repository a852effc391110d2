/*
 * Lists the fixed server tag keys and maps each key to a display name in Russian, English or
 * German.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.settings.AppLanguage

object ServerTags {
    /**
     * Every key here has its own branch in localize.
     */
    val tags = listOf(
        "anarchy",
        "roleplay",
        "survival",
        "shop",
        "social",
        "building",
        "rpg",
        "war",
        "pvp",
        "horror",
        "minigames",
        "tournament",
        "other",
    )

    fun localize(tag: String, language: AppLanguage): String {
        // An unknown tag is returned unchanged for every language.
        val (ru, en, de) = when (tag) {
            "anarchy" -> Triple("Анархия", "Anarchy", "Anarchie")
            "roleplay" -> Triple("Ролевая игра", "Roleplay", "Rollenspiel")
            "survival" -> Triple("Выживание", "Survival", "Survival")
            "shop" -> Triple("Магазин", "Shop", "Shop")
            "social" -> Triple("Общение", "Social", "Sozial")
            "building" -> Triple("Строительство", "Building", "Bauen")
            "rpg" -> Triple("РПГ", "RPG", "RPG")
            "war" -> Triple("Война", "War", "Krieg")
            "pvp" -> Triple("PvP", "PvP", "PvP")
            "horror" -> Triple("Хоррор", "Horror", "Horror")
            "minigames" -> Triple("Мини-игры", "Mini-games", "Minispiele")
            "tournament" -> Triple("Турнир", "Tournament", "Turnier")
            "other" -> Triple("Другое", "Other", "Sonstiges")
            else -> Triple(tag, tag, tag)
        }

        // English and German get their own names; every other language gets the Russian one.
        return when (language) {
            AppLanguage.English -> en
            AppLanguage.German -> de
            else -> ru
        }
    }
}
