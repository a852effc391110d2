/*
 * Turns a pasted invite link or a bare token into a reference. A token starting with "@" becomes a
 * community username, and a token made only of letters, digits, hyphens and underscores becomes an
 * invite code. Anything else gives null.
 */
package com.belvalor.desktop.ui.connect

object InviteLinkParser {
    fun parseInviteInput(value: String): InviteReference? {
        val trimmed = value.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        // The invite path marker is matched case-insensitively; without it the whole input is the token.
        val marker = "/invite/"
        val markerIndex = trimmed.indexOf(marker, ignoreCase = true)
        val path = if (markerIndex >= 0) trimmed.substring(markerIndex + marker.length) else trimmed
        // The query and fragment are cut off, so "host/INVITE/abc_1?x#y" yields "abc_1".
        val token = path.substringBefore('?').substringBefore('#')
        if (token.isEmpty() || token.any { it == '/' || it.isWhitespace() }) return null
        return when {
            // A lone "@" leaves an empty name and gives null.
            token.startsWith("@") -> token.drop(1).takeIf { it.isNotEmpty() }?.let(InviteReference::Name)
            token.all { it.isLetterOrDigit() || it == '-' || it == '_' } -> InviteReference.Code(token)
            else -> null
        }
    }

    sealed interface InviteReference {
        data class Name(val username: String) : InviteReference
        data class Code(val code: String) : InviteReference
    }
}
