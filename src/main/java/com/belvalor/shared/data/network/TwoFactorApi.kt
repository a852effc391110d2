/*
 * Wraps the PickleApi calls for two-factor sign-in, the account's own two-factor settings and
 * cross-device login approvals, and turns each HTTP response or thrown exception into a result
 * value. The sign-in calls go through signIn and secondFactorFailure and yield SecondFactorResult.
 * The settings and approval calls go through call, callUnit and failed and yield TwoFactorCall.
 * Both failure paths read the error body through errorOf. Only cancellation escapes as an
 * exception; any other exception becomes a "network" failure. Entered codes pass through
 * TwoFactorRules.normalize before they are sent.
 */
package com.belvalor.shared.data.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvalor.shared.domain.model.TwoFactorChallenge
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * Network calls for two-factor sign-in, the signed-in account's two-factor
 * settings, and cross-device login approvals.
 */
class TwoFactorApi(private val api: PickleApi) {

    // ─── Sign-in: challenge → session ──────────────────────────────────────

    /** Submits a code for the challenge; the code is normalized first. */
    suspend fun verify(
        challenge: TwoFactorChallenge,
        code: String,
        trust: Boolean,
    ): SecondFactorResult = signIn {
        val response = api.verifySecondFactor(
            SecondFactorRequest(challenge.challengeToken, TwoFactorRules.normalize(code), trust),
        )
        val auth = response.body()?.data
        // Success needs both a 2xx status and non-null data. A 2xx with an empty envelope still
        // goes to secondFactorFailure, and because there is no error body it ends as
        // Failed("http_200", "").
        if (response.isSuccessful && auth != null) SecondFactorResult.SignedIn(auth) else secondFactorFailure(response)
    }

    /** One tick of the cross-device approval loop. */
    suspend fun poll(
        challenge: TwoFactorChallenge,
        trust: Boolean,
    ): SecondFactorResult = signIn {
        val response = api.pollSecondFactor(
            ChallengeRequest(challenge.challengeToken, trust),
        )
        val data = response.body()?.data
        when {
            // The HTTP failure check comes first. A successful poll with any other status, or an
            // approved one without auth, returns Pending so the caller polls again.
            !response.isSuccessful -> secondFactorFailure(response)
            // Only an approved poll that carries a session signs in; anything else keeps waiting.
            data?.status == "approved" && data.auth != null -> SecondFactorResult.SignedIn(data.auth)
            else -> SecondFactorResult.Pending
        }
    }

    /** Requests the recovery, does not verify anything yet. */
    suspend fun requestRecovery(challenge: TwoFactorChallenge): SecondFactorResult = signIn {
        val response = api.requestTwoFactorRecovery(
            ChallengeRequest(challenge.challengeToken),
        )
        val availableAt = response.body()?.data?.availableAt
        // A 2xx with a blank or missing availableAt counts as a failure, for example
        // Failed("http_200", "").
        if (response.isSuccessful && !availableAt.isNullOrBlank()) {
            SecondFactorResult.RecoveryRequested(availableAt)
        } else {
            secondFactorFailure(response)
        }
    }

    // ─── Settings: the signed-in account's own 2FA ─────────────────────────

    suspend fun status(): TwoFactorCall<TwoFactorStatusResponse> = call { api.twoFactorStatus() }

    suspend fun startSetup(password: String): TwoFactorCall<TwoFactorSetupResponse> =
        call { api.startTwoFactorSetup(TwoFactorPasswordRequest(password)) }

    /**
     * A missing backupCodes list becomes an empty list rather than a failure, as long as the
     * envelope's data itself is present.
     */
    suspend fun enable(code: String): TwoFactorCall<List<String>> =
        call({ it.backupCodes.orEmpty() }) { api.enableTwoFactor(TwoFactorCodeRequest(TwoFactorRules.normalize(code))) }

    /**
     * Sends the same request type as disable, with a normalized code and the given password.
     */
    suspend fun regenerate(code: String, password: String = ""): TwoFactorCall<List<String>> = call(
        { it.backupCodes.orEmpty() },
    ) {
        api.regenerateBackupCodes(
            TwoFactorDisableRequest(password = password, code = TwoFactorRules.normalize(code)),
        )
    }

    suspend fun enableApprovalOnly(password: String): TwoFactorCall<List<String>> = call(
        { it.backupCodes.orEmpty() },
    ) { api.enableTwoFactorApprovalOnly(TwoFactorPasswordRequest(password)) }

    suspend fun setMethods(
        password: String,
        code: Boolean,
        approval: Boolean,
    ): TwoFactorCall<TwoFactorStatusResponse> = call {
        api.setTwoFactorMethods(TwoFactorMethodsRequest(password, code, approval))
    }

    /**
     * The password and the normalized code are sent together in one request.
     */
    suspend fun disable(password: String, code: String): TwoFactorCall<Unit> = callUnit {
        api.disableTwoFactor(TwoFactorDisableRequest(password = password, code = TwoFactorRules.normalize(code)))
    }

    suspend fun forgetTrustedDevices(): TwoFactorCall<Unit> = callUnit { api.forgetTrustedDevices() }

    suspend fun cancelRecovery(): TwoFactorCall<Unit> = callUnit { api.cancelTwoFactorRecovery() }

    // ─── Cross-device approvals ────────────────────────────────────────────

    suspend fun loginRequests(): TwoFactorCall<List<LoginRequestItem>> =
        call({ it.items.orEmpty() }) { api.loginRequests() }

    /**
     * Success depends only on the status code, and any response body is ignored; deny below works
     * the same way.
     */
    suspend fun approve(id: String): TwoFactorCall<Unit> = callUnit { api.approveLogin(id) }

    suspend fun deny(id: String): TwoFactorCall<Unit> = callUnit { api.denyLogin(id) }

    // ─── Internals ─────────────────────────────────────────────────────────

    /** Maps a failed sign-in response's error code to the matching [SecondFactorResult]. */
    private fun secondFactorFailure(response: Response<*>): SecondFactorResult {
        val error = errorOf(response)
        // For example, invalid_code with details {"attemptsLeft":2} gives WrongCode(2), and
        // without that key gives WrongCode(null). Locked falls back to 60 seconds when
        // retryAfterSeconds is absent or not an int.
        return when (error.code) {
            "challenge_expired" -> SecondFactorResult.Expired
            "login_denied" -> SecondFactorResult.Denied
            "invalid_code" -> SecondFactorResult.WrongCode(error.details?.intOrNull("attemptsLeft"))
            "two_factor_locked" -> SecondFactorResult.Locked(error.details?.intOrNull("retryAfterSeconds") ?: 60)
            else -> SecondFactorResult.Failed(error.code, error.message)
        }
    }

    private data class ErrorBody(
        val code: String,
        val message: String,
        val details: JsonObject?,
    )

    /**
     * Decodes the error body leniently: any part that cannot be read falls back to
     * empty, and a missing code becomes `http_<status>`.
     */
    private fun errorOf(response: Response<*>): ErrorBody {
        /**
         * Each step is wrapped in runCatching so a malformed body never throws. A 503 with a
         * non-JSON body leaves root null, so the result is code "http_503" with an empty message.
         */
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
        val error = root?.let {
            // The "error" object is preferred and "data" is the fallback. If "error" exists but is
            // not an object, getAsJsonObject throws and the whole lookup becomes null, so "data"
            // is not tried.
            runCatching { it.getAsJsonObject("error") ?: it.getAsJsonObject("data") }.getOrNull()
        }
        val code = runCatching { error?.get("code")?.asString }.getOrNull().orEmpty()
            .ifBlank { "http_${response.code()}" }
        val message = runCatching { error?.get("message")?.asString }.getOrNull().orEmpty()
        val details = runCatching { error?.getAsJsonObject("details") }.getOrNull()
        return ErrorBody(code, message, details)
    }

    /**
     * Returns null when the key is absent or its value cannot be read as an int.
     */
    private fun JsonObject.intOrNull(key: String): Int? = runCatching { get(key)?.asInt }.getOrNull()

    /** Run a sign-in attempt, folding transport failures into [SecondFactorResult.Failed]. */
    private inline fun signIn(block: () -> SecondFactorResult): SecondFactorResult = try {
        block()
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates. It must be caught before
        // Exception, which would otherwise swallow it.
        throw failure
    } catch (failure: Exception) {
        SecondFactorResult.Failed("network", failure.message.orEmpty())
    }

    /** Run a settings call. HTTP failures become [TwoFactorCall.Failed]; nothing but cancellation throws. */
    private suspend inline fun <T> call(request: suspend () -> Response<ApiEnvelope<T>>): TwoFactorCall<T> = try {
        val response = request()
        val data = response.body()?.data
        // Uses the same success rule as verify: a 2xx status and non-null data, otherwise the
        // error body is decoded.
        if (response.isSuccessful && data != null) TwoFactorCall.Ok(data) else failed(response)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        TwoFactorCall.Failed("network", failure.message.orEmpty())
    }

    /**
     * The map step runs inside the try, so an exception thrown by map also becomes a "network"
     * failure.
     */
    private suspend inline fun <B, T> call(
        map: (B) -> T,
        request: suspend () -> Response<ApiEnvelope<B>>,
    ): TwoFactorCall<T> = try {
        val response = request()
        val data = response.body()?.data
        if (response.isSuccessful && data != null) TwoFactorCall.Ok(map(data)) else failed(response)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        TwoFactorCall.Failed("network", failure.message.orEmpty())
    }

    private suspend inline fun callUnit(request: suspend () -> Response<Unit>): TwoFactorCall<Unit> = try {
        val response = request()
        // A Response<Unit> has no data to check, so the status alone decides the result.
        if (response.isSuccessful) TwoFactorCall.Ok(Unit) else failed(response)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        TwoFactorCall.Failed("network", failure.message.orEmpty())
    }

    private fun failed(response: Response<*>): TwoFactorCall.Failed {
        val error = errorOf(response)
        // retryAfterSeconds stays null when it is absent, with no 60-second default as in Locked.
        return TwoFactorCall.Failed(error.code, error.message, error.details?.intOrNull("retryAfterSeconds"))
    }
}
