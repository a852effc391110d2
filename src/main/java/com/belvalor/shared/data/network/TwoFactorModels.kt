/*
 * Builds a TwoFactorChallenge for the given email from a JSON object, returning null unless its
 * code is two_factor_required and it holds a non-blank challengeToken. Each read is wrapped in
 * runCatching, so a wrongly typed field falls back to a default instead of throwing.
 */
package com.belvalor.shared.data.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvalor.shared.domain.model.TwoFactorChallenge

internal fun twoFactorChallengeFrom(email: String, data: JsonObject): TwoFactorChallenge? {
    if (runCatching { data["code"]?.asString }.getOrNull() != "two_factor_required") return null
    val token = runCatching { data["challengeToken"]?.asString.orEmpty() }.getOrDefault("")
    if (token.isBlank()) return null
    return TwoFactorChallenge(
        email = email,
        challengeToken = token,
        expiresAt = runCatching { data["expiresAt"]?.asString.orEmpty() }.getOrDefault(""),
        canApprove = runCatching { data["canApprove"]?.asBoolean ?: false }.getOrDefault(false),
        recoveryAvailableAt = runCatching {
            // A JSON null becomes Kotlin null here instead of a failed read.
            data["recoveryAvailableAt"]?.takeUnless(JsonElement::isJsonNull)?.asString
        }.getOrNull(),
        codeEnabled = runCatching { data["codeEnabled"]?.asBoolean ?: true }.getOrDefault(true),
        approvalEnabled = runCatching { data["approvalEnabled"]?.asBoolean ?: true }.getOrDefault(true)
    )
}
