/*
 * Turns an ISO-8601 instant string into a short "time ago" label in Russian, English or German.
 * formatRelativeTime parses the text with parseInstant, and blank or unparseable input yields an
 * empty string. It then picks a wording from the elapsed seconds and the calendar day in the
 * system time zone. Russian counts take their noun form from the two plural helpers.
 */
package com.belvalor.shared.ui.util

import com.belvalor.shared.data.settings.AppLanguage
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatRelativeTime(raw: String?, language: AppLanguage, now: Instant = Instant.now()): String {
    val instant = parseInstant(raw) ?: return ""
    // A future instant gives a negative duration, which is clamped to 0 so it falls into the "just
    // now" case.
    val seconds = Duration.between(instant, now).seconds.coerceAtLeast(0)
    val locale = Locale.forLanguageTag(language.code)
    val zone = ZoneId.systemDefault()
    val local = instant.atZone(zone)
    val today = LocalDate.now(zone)
    val day = local.toLocalDate()

    return when {
        seconds < 45 -> when (language) {
            AppLanguage.Russian -> "только что"
            AppLanguage.English -> "just now"
            AppLanguage.German -> "gerade eben"
        }
        seconds < 3600 -> {
            // Integer division truncates and is raised to at least 1, so 45 to 119 seconds all give 1 minute.
            val minutes = (seconds / 60).coerceAtLeast(1)
            when (language) {
                AppLanguage.Russian -> "$minutes ${russianMinutes(minutes)} назад"
                AppLanguage.English -> "$minutes min ago"
                AppLanguage.German -> "vor $minutes ${if (minutes == 1L) "Minute" else "Minuten"}"
            }
        }
        // Both checks are needed: at 01:00, an instant from 23:00 the day before is only 2 hours
        // old but on another day, so it goes to the yesterday case.
        seconds < 86_400 && day == today -> {
            // Seconds is at least 3600 here, so hours is at least 1; 7199 seconds still gives 1.
            val hours = seconds / 3600
            when (language) {
                AppLanguage.Russian -> "$hours ${russianHours(hours)} назад"
                AppLanguage.English -> "$hours h ago"
                AppLanguage.German -> "vor $hours ${if (hours == 1L) "Stunde" else "Stunden"}"
            }
        }
        day == today.minusDays(1) -> {
            val time = local.format(DateTimeFormatter.ofPattern("HH:mm", locale))
            when (language) {
                AppLanguage.Russian -> "вчера, $time"
                AppLanguage.English -> "yesterday, $time"
                AppLanguage.German -> "gestern, $time"
            }
        }
        // Other days of the current year omit the year; the locale sets the month abbreviation.
        day.year == today.year -> local.format(
            DateTimeFormatter.ofPattern("d MMM, HH:mm", locale),
        )
        else -> local.format(
            DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", locale),
        )
    }
}

private fun parseInstant(raw: String?): Instant? {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return null
    // A parse exception becomes null rather than propagating.
    return runCatching { Instant.parse(value) }.getOrNull()
}

// Russian plural form of "minute" for the given count.
private fun russianMinutes(value: Long): String {
    val mod100 = value % 100
    val mod10 = value % 10
    return when {
        // 11 to 14 take the plural form even though they end in 1 to 4: 11 gives минут, while 21
        // gives минуту.
        mod100 in 11..14 -> "минут"
        mod10 == 1L -> "минуту"
        mod10 in 2..4 -> "минуты"
        else -> "минут"
    }
}

// Russian plural form of "hour" for the given count.
private fun russianHours(value: Long): String {
    val mod100 = value % 100
    val mod10 = value % 10
    return when {
        // Same rule as for minutes: 12 gives часов, while 22 gives часа.
        mod100 in 11..14 -> "часов"
        mod10 == 1L -> "час"
        mod10 in 2..4 -> "часа"
        else -> "часов"
    }
}
