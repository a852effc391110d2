/*
 * Fixed two-factor limits and input checks; every check first runs normalize, which keeps letters
 * and digits, lowercases them and caps the result at BACKUP_LENGTH.
 */
package com.belvalor.shared.data.network

object TwoFactorRules {
    const val CODE_LENGTH = 6
    const val BACKUP_LENGTH = 8
    const val TRUST_DAYS = 30
    const val POLL_MILLIS = 3_000L
    const val APPROVAL_CHECK_MILLIS = 30_000L
    const val TRUST_HEADER = "X-Pickle-2FA-Trust"

    /**
     * For example, "AB12-cd34x" becomes "ab12cd34".
     */
    fun normalize(value: String): String = value.filter { it.isLetterOrDigit() }.lowercase().take(BACKUP_LENGTH)
    fun isAuthenticatorCode(value: String): Boolean = normalize(value).let { it.length == CODE_LENGTH && it.all { c -> c.isDigit() } }
    /**
     * A backup code needs at least one letter, so eight digits fail both checks.
     */
    fun isBackupCode(value: String): Boolean = normalize(value).let { it.length == BACKUP_LENGTH && it.any { c -> c.isLetter() } }
    fun submitsByItself(value: String): Boolean = isAuthenticatorCode(value)
    fun canSubmit(value: String): Boolean = isAuthenticatorCode(value) || isBackupCode(value)

    fun qrGrid(setup: TwoFactorSetupResponse): List<String>? {
        val rows = setup.qrRows ?: return null
        // Rows are used only if non-empty, their count equals qrSize and every row has qrSize
        // characters; otherwise the result is null.
        return rows.takeIf { it.isNotEmpty() && it.size == setup.qrSize && it.all { row -> row.length == setup.qrSize } }
    }

    fun backupBlock(codes: List<String>): String = codes.joinToString("\n")
}
