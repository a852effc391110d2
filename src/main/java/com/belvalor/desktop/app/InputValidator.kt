package com.belvalor.desktop.app

import java.time.LocalDate

/**
 * Validation and normalization helpers for user-entered fields: profile names, handles,
 * e-mail addresses, invite codes, birth dates and passwords.
 */
object InputValidator {

    /**
     * The reason checkDate rejects a ddMMyyyy string.
     */
    enum class DateError { Incomplete, NotADate, YearOutOfRange }

    /** Characters an invite code may contain. */
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /**
     * True for a letter outside the allowed alphabets: Latin a-z / A-Z, the basic Russian
     * range А..я, and Ё / ё.
     */
    private fun isForeignLetter(c: Char): Boolean =
        c.isLetter() &&
            c !in 'a'..'z' &&
            c !in 'A'..'Z' &&
            c != 'Ё' &&
            c != 'ё' &&
            c !in 'А'..'я'

    /**
     * Counts supplementary characters once, unlike String.length.
     */
    private fun String.codePointLength(): Int = codePointCount(0, length)

    /**
     * Drops any letter outside the allowed alphabets and caps the result at 12 code points.
     */
    fun sanitizeInput(input: String): String {
        val filtered = buildString {
            for (ch in input) {
                // Checks each UTF-16 unit, so a letter outside the basic plane is tested by its
                // surrogate halves, which are not letters.
                if (!isForeignLetter(ch)) append(ch)
            }
        }
        // The cut is by code points so a surrogate pair is never split; "abcdefghijklmn" keeps
        // "abcdefghijkl".
        return if (filtered.codePointLength() <= 12) filtered
        else filtered.substring(0, filtered.offsetByCodePoints(0, 12))
    }

    /** A trimmed name of 3 to 12 code points containing only letters from the allowed alphabets. */
    fun isValidName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.codePointLength() in 3..12 && trimmed.none(::isForeignLetter)
    }

    private val usernamePattern = Regex("^[A-Za-z0-9_]{3,10}$")

    /**
     * Strips an optional leading @ and all whitespace, and keeps at most ten characters.
     */
    fun normalizeHandle(input: String): String =
        input.removePrefix("@").filterNot { it.isWhitespace() }.take(10)

    /** 3 to 10 characters of Latin letters, digits and underscores. */
    fun isValidUsername(name: String): Boolean = usernamePattern.matches(name)

    /**
     * Allows dots in the local part and several dots after the @, but exactly one @.
     */
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** Something, an @, something, a dot, something - checked after trimming. */
    fun isValidEmail(email: String): Boolean = emailPattern.matches(email.trim())

    /**
     * Turns typed or pasted input into an invite code: the part after the last '/', uppercased,
     * limited to the code alphabet and to eight characters.
     */
    fun normalizeCode(input: String): String =
        input.trim()
            .substringAfterLast('/')
            .uppercase()
            .filter { it in CODE_ALPHABET }
            .take(8)

    /** Checks a ddMMyyyy date; null means the date is acceptable. */
    fun checkDate(dd: String): DateError? {
        // Anything other than exactly eight ASCII-range digits, including empty input, is reported
        // as incomplete rather than invalid.
        if (dd.length != 8 || !dd.all(Char::isDigit)) return DateError.Incomplete
        val day = dd.substring(0, 2).toInt()
        val month = dd.substring(2, 4).toInt()
        val year = dd.substring(4, 8).toInt()
        // LocalDate.of throws for impossible days such as 31 April or 29 February in a non-leap
        // year; the exception becomes NotADate.
        val date = runCatching { LocalDate.of(year, month, day) }.getOrNull()
            ?: return DateError.NotADate
        // A future date is reported the same way as a year outside 1960..2020.
        if (date.isAfter(LocalDate.now()) || year !in 1960..2020) return DateError.YearOutOfRange
        return null
    }

    /** ddMMyyyy -> yyyy-MM-dd. */
    fun toIsoDate(dd: String): String = "${dd.substring(4, 8)}-${dd.substring(2, 4)}-${dd.substring(0, 2)}"

    /** Shows digits typed so far as dd/MM/yyyy. */
    fun formatDate(dd: String): String = buildString {
        // Works on partial input: "1203" shows as "12/03", with no trailing slash.
        dd.forEachIndexed { i, c ->
            if (i == 2 || i == 4) append('/')
            append(c)
        }
    }

    /**
     * Password strength score from 0 to 4: length of 8+, a digit, an uppercase letter or else a
     * non-alphanumeric character, and length of 12+.
     */
    fun scoreStrength(password: String): Int {
        if (password.isEmpty()) return 0
        var score = 0
        if (password.length >= 8) score++
        if (password.any(Char::isDigit)) score++
        when {
            // An uppercase letter and a symbol together still add only one point; "Abcdefgh1!"
            // scores 3.
            password.any(Char::isUpperCase) -> score++
            password.any { !it.isLetterOrDigit() } -> score++
        }
        if (password.length >= 12) score++
        return score
    }
}
