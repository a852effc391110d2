/*
 * Wraps the three password-reset HTTP calls (request a code, verify it, set the new password) and
 * turns each response into a ResetResult. Each method normalizes the email through
 * PasswordResetRules and runs inside call. Thrown exceptions become a "network" failure there,
 * while coroutine cancellation still propagates. Non-success responses go through failure, which
 * reads the JSON error envelope.
 */
package com.belvalor.shared.data.network

import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import retrofit2.Response

/** Password-reset calls against the API, with envelope parsing and error extraction. */
class PasswordResetApi(private val api: PickleApi) {

    suspend fun requestCode(email: String, language: String): ResetResult =
        call {
            val response = api.forgotPassword(
                ForgotPasswordRequest(email = PasswordResetRules.normalize(email), languageCode = language),
            )
            if (response.isSuccessful) {
                // A successful response with no body or no data falls back to default
                // ForgotPasswordResponse values.
                val data = response.body()?.data ?: ForgotPasswordResponse()
                ResetResult.CodeSent(data.expiresInSeconds, data.resendAfterSeconds)
            } else {
                val failure = failure(response)
                // Only a rate-limit code that carries a readable retryAfterSeconds becomes
                // TooSoon; a rate limit without it is reported as plain Failed.
                if (failure.code == "code_rate_limited" && failure.retryAfter != null) {
                    ResetResult.TooSoon(retryAfterSeconds = failure.retryAfter)
                } else {
                    ResetResult.Failed(failure.code, failure.message)
                }
            }
        }

    suspend fun verify(email: String, code: String): ResetResult =
        call {
            val response = api.verifyResetCode(
                VerifyResetRequest(
                    email = PasswordResetRules.normalize(email),
                    code = PasswordResetRules.digits(code),
                ),
            )
            val token = response.body()?.data?.resetToken
            // A 2xx response with a missing or blank token also counts as failure; its errorBody
            // is then null, so the code comes out as "http_200" with an empty message.
            if (response.isSuccessful && !token.isNullOrBlank()) {
                ResetResult.Verified(token)
            } else {
                val failure = failure(response)
                ResetResult.Failed(failure.code, failure.message)
            }
        }

    suspend fun reset(email: String, token: String, password: String, language: String): ResetResult =
        call {
            val response = api.resetPassword(
                ResetPasswordRequest(
                    email = PasswordResetRules.normalize(email),
                    resetToken = token,
                    password = password,
                    languageCode = language,
                ),
            )
            if (response.isSuccessful) ResetResult.PasswordChanged
            else {
                val failure = failure(response)
                ResetResult.Failed(failure.code, failure.message)
            }
        }

    /**
     * Being inline lets the block make suspend calls from the suspending callers, and rethrowing
     * cancellation keeps a cancelled coroutine from being reported as a network failure.
     */
    private inline fun call(block: () -> ResetResult): ResetResult = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        ResetResult.Failed("network", exception.message.orEmpty())
    }

    private data class Failure(val code: String, val message: String, val retryAfter: Int?)

    private fun failure(response: Response<*>): Failure {
        /**
         * Every parse step is wrapped so a missing or non-JSON body yields empty fields rather
         * than throwing; an HTML body with status 503 gives code "http_503".
         */
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        val error = runCatching { JsonParser.parseString(raw).asJsonObject.getAsJsonObject("error") }
            .getOrNull()
        val code = runCatching { error?.get("code")?.asString }.getOrNull()
            .orEmpty()
            .ifBlank { "http_${response.code()}" }
        val message = runCatching { error?.get("message")?.asString }.getOrNull().orEmpty()
        /**
         * Stays null when details or the field is absent or not numeric.
         */
        val retryAfter = runCatching { error?.getAsJsonObject("details")?.get("retryAfterSeconds")?.asInt }
            .getOrNull()
        return Failure(code, message, retryAfter)
    }
}
