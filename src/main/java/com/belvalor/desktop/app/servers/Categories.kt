/*
 * Supplies fixed version and tag lists for each content kind, and turns tag and status codes into
 * Russian, English or German labels. Both label methods first pick a triple of translations by
 * code, then choose one entry from it by language. Submission checking is a separate predicate
 * that uses no shared state.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.settings.AppLanguage

object Categories {
    /**
     * Versions are kept as text, newest first.
     */
    val versions = listOf("1.21", "1.20", "1.19", "1.18")
    /**
     * Keys match the kind strings in ContentKind. Tags such as pvp, survival and shaders recur
     * across kinds and share one label, and every list ends with other.
     */
    val tagsByKind: Map<String, List<String>> = mapOf(
        "map" to listOf("adventure", "survival", "parkour", "puzzle", "pvp", "minigame", "horror", "roleplay", "creation", "other"),
        "addon" to listOf("mobs", "items", "blocks", "tools", "furniture", "vehicles", "gameplay", "textures", "shaders", "other"),
        "realm" to listOf("survival", "creative", "minigames", "roleplay", "anarchy", "pvp", "other"),
        "resourcepack" to listOf("pvp", "realistic", "cartoon", "medieval", "fantasy", "shaders", "ui", "other")
    )

    fun tagLabel(tag: String, language: AppLanguage): String {
        // An unknown tag falls through to the raw tag in all three slots, so "boats" is shown as
        // "boats" in every language.
        val (ru, en, de) = when (tag) {
            "adventure" -> Triple("Приключения", "Adventure", "Abenteuer")
            "survival" -> Triple("Выживание", "Survival", "Überleben")
            "parkour" -> Triple("Паркур", "Parkour", "Parkour")
            "puzzle" -> Triple("Головоломки", "Puzzle", "Rätsel")
            "pvp" -> Triple("PvP", "PvP", "PvP")
            "minigame" -> Triple("Мини-игра", "Minigame", "Minispiel")
            "horror" -> Triple("Хоррор", "Horror", "Horror")
            "roleplay" -> Triple("Ролевая", "Roleplay", "Rollenspiel")
            "creation" -> Triple("Постройки", "Creation", "Bauwerke")
            "other" -> Triple("Другое", "Other", "Sonstiges")
            "mobs" -> Triple("Мобы", "Mobs", "Mobs")
            "items" -> Triple("Предметы", "Items", "Gegenstände")
            "blocks" -> Triple("Блоки", "Blocks", "Blöcke")
            "tools" -> Triple("Инструменты", "Tools", "Werkzeuge")
            "furniture" -> Triple("Мебель", "Furniture", "Möbel")
            "vehicles" -> Triple("Транспорт", "Vehicles", "Fahrzeuge")
            "gameplay" -> Triple("Геймплей", "Gameplay", "Gameplay")
            "textures" -> Triple("Текстуры", "Textures", "Texturen")
            "shaders" -> Triple("Шейдеры", "Shaders", "Shader")
            "creative" -> Triple("Творчество", "Creative", "Kreativ")
            "minigames" -> Triple("Мини-игры", "Minigames", "Minispiele")
            "anarchy" -> Triple("Анархия", "Anarchy", "Anarchie")
            "realistic" -> Triple("Реализм", "Realistic", "Realistisch")
            "cartoon" -> Triple("Мультяшные", "Cartoon", "Cartoon")
            "medieval" -> Triple("Средневековье", "Medieval", "Mittelalter")
            "fantasy" -> Triple("Фэнтези", "Fantasy", "Fantasy")
            "ui" -> Triple("Интерфейс", "UI", "Oberfläche")
            else -> Triple(tag, tag, tag)
        }
        // English and German pick their own entry; any other language value, not only Russian,
        // gets the Russian label.
        return when (language) {
            AppLanguage.English -> en
            AppLanguage.German -> de
            else -> ru
        }
    }

    fun statusLabel(status: String, language: AppLanguage): String {
        // Covers four review states; any other status string is shown unchanged, in the same way
        // tagLabel handles unknown tags.
        val (ru, en, de) = when (status) {
            "pending" -> Triple("На проверке", "In review", "In Prüfung")
            "approved" -> Triple("Опубликовано", "Published", "Veröffentlicht")
            "rejected" -> Triple("Отклонено", "Rejected", "Abgelehnt")
            "removed" -> Triple("Удалено", "Removed", "Entfernt")
            else -> Triple(status, status, status)
        }
        return when (language) {
            AppLanguage.English -> en
            AppLanguage.German -> de
            else -> ru
        }
    }

    /**
     * The title needs at least three characters after trimming, so "  ab " fails. The kind only
     * has to appear in the list the caller passes. The description needs just one non-whitespace
     * character.
     */
    fun isValidSubmission(title: String, kind: String, kinds: List<String>, description: String): Boolean =
        title.trim().length >= 3 && kind in kinds && description.isNotBlank()
}
