package com.belvalor.shared.data.network

/**
 * Client-side password-reset rules: email normalization, code cleanup,
 * password checks and countdown formatting.
 */
object PasswordResetRules {

    const val CODE_LENGTH = 6

    /** Accepted password length range. */
    const val MIN_PASSWORD = 8
    const val MAX_PASSWORD = 128

    // Loose shape check: something@something.something without whitespace.
    private val email = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    const val CODE_SECONDS = 180
    const val RESEND_SECONDS = 60

    fun normalize(value: String): String = value.trim().lowercase()

    fun isEmail(value: String): Boolean = email.matches(value.trim())

    /**
     * Drops spaces, dashes and other non-digits, then keeps at most six, e.g. "12 34-567" becomes
     * "123456".
     */
    fun digits(value: String): String = value.filter(Char::isDigit).take(CODE_LENGTH)

    /** Null when the pair is acceptable, otherwise the first problem found. */
    fun passwordProblem(password: String, confirm: String): PasswordProblem? = when {
        // Checks run in this order, so a short password reports TooShort even when the
        // confirmation differs.
        password.length < MIN_PASSWORD -> PasswordProblem.TooShort
        password.length > MAX_PASSWORD -> PasswordProblem.TooLong
        password != confirm -> PasswordProblem.Mismatch
        else -> null
    }

    /** `3:07` style clock for the code expiry countdowns. */
    fun clock(seconds: Long): String {
        // Negative input shows as 0:00; minutes are not capped, so 3600 gives "60:00".
        val total = seconds.coerceAtLeast(0)
        return "%d:%02d".format(total / 60, total % 60)
    }

    /**
     * Rounds up to whole seconds, so 1500 ms left shows as 2 and the countdown reaches 0 only when
     * time is up; past times give 0.
     */
    fun secondsUntil(atMillis: Long, now: Long = System.currentTimeMillis()): Long =
        ((atMillis - now + 999) / 1_000).coerceAtLeast(0)

    enum class PasswordProblem { TooShort, TooLong, Mismatch }
}
