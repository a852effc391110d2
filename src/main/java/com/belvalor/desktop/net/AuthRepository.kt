/*
 * Wraps the authentication API client as sign-in, registration, email-code, profile and session
 * operations for the desktop app, and keeps SessionStore in step with each server result. A
 * successful login or registration becomes a SavedAccount through saveSession, while calls that
 * return a UserProfile update the stored credentials through saveProfile. Failed responses go
 * through parseErrorBody, and the resulting JSON object feeds extractErrorCode and, for login,
 * parseBan and the attempt counters. The optional trust store connects login, which replays a
 * stored device token, with completeSignIn, which saves a fresh token from the response.
 */
package com.belvalor.desktop.net

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.AuthResponse
import com.belvalor.shared.data.network.AvatarRequest
import com.belvalor.shared.data.network.BanAppealRequest
import com.belvalor.shared.data.network.CoverRequest
import com.belvalor.shared.data.network.DefaultArtCatalog
import com.belvalor.shared.data.network.DeleteAccountRequest
import com.belvalor.shared.data.network.EmailCodeRequest
import com.belvalor.shared.data.network.EmailVerifyRequest
import com.belvalor.shared.data.network.FreezeAppealRequest
import com.belvalor.shared.data.network.LoginRequest
import com.belvalor.shared.data.network.RefreshRequest
import com.belvalor.shared.data.network.RegisterRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.requireSuccess
import com.belvalor.shared.data.network.twoFactorChallengeFrom
import com.belvalor.shared.domain.model.FreezeStatus
import com.belvalor.shared.domain.model.LoginResult
import com.belvalor.shared.domain.model.UserProfile
import retrofit2.Response

/**
 * Login reports expected failures (bad credentials, locked, banned, 2FA) as a [LoginResult]
 * instead of throwing, so the screens can react. Register/profile/session actions throw
 * [ApiException] on failure.
 */
class AuthRepository(
    private val apiProvider: AuthApiClient,
    private val sessionStore: SessionStore,
    /** Per-email device trust-token store. Login replays the stored token; [completeSignIn]
     *  persists a fresh one from the response so an already-verified device skips 2FA. */
    private val trustStore: TokenStore?,
) {
    // ── login ────────────────────────────────────────────────────────────────

    suspend fun login(input: String, password: String, stayLoggedIn: Boolean): LoginResult {
        val trimmed = input.trim().lowercase()
        val request = LoginRequest(email = trimmed, password = password)
        // A null trust store, or no token saved for this email, sends null, so no device token
        // goes with the request.
        val trustToken = trustStore?.getToken(trimmed)
        val response = apiProvider.api.login(request, trustToken)

        if (!response.isSuccessful) {
            val body = parseErrorBody(response)

            // A 403 is first checked for a two-factor challenge. Only when twoFactorChallengeFrom
            // returns null does the when below treat the 403 as a ban or an error.
            if (response.code() == 403) {
                twoFactorChallengeFrom(trimmed, body)?.let { return LoginResult.TwoFactorRequired(it) }
            }

            return when (response.code()) {
                // Counters missing from the body default to 0 attempts out of 5.
                401 -> LoginResult.InvalidCredentials(
                    attempts = body["attempts"]?.asInt ?: 0,
                    maxAttempts = body["maxAttempts"]?.asInt ?: 5,
                )
                // A 403 whose code is not account_banned throws, using the body's code or
                // "http_403" when there is none.
                403 -> parseBan(body)
                    ?: throw ApiException(extractErrorCode(body) ?: "http_403", "Could not sign in")
                // A JSON null or missing lockedUntil becomes an empty string, and the counters use
                // the same defaults as in the 401 case.
                429 -> LoginResult.Locked(
                    lockedUntil = body["lockedUntil"]?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                    attempts = body["attempts"]?.asInt ?: 0,
                    maxAttempts = body["maxAttempts"]?.asInt ?: 5,
                )
                else -> throw ApiException(extractErrorCode(body) ?: "http_${response.code()}", "Could not sign in")
            }
        }

        // An HTTP success with a null body returns InvalidCredentials with its default arguments
        // instead of throwing.
        val auth = response.body()?.let { it.requireData() }
            ?: return LoginResult.InvalidCredentials()
        // The session is stored before Success is returned, so anything that reads the session
        // store after a successful login finds the new account.
        saveSession(auth, stayLoggedIn)
        return LoginResult.Success(auth.user)
    }

    /**
     * Persist a fresh device-trust token (so this device stops re-prompting email 2FA) and open the
     * saved session.
     */
    fun completeSignIn(email: String, auth: AuthResponse, stayLoggedIn: Boolean): LoginResult.Success {
        // A missing or blank trust token leaves the stored one as it is. A blank email falls back
        // to the email in the returned profile.
        auth.trustToken?.takeIf { it.isNotBlank() }?.let { fresh ->
            trustStore?.putToken(email.ifBlank { auth.user.email }, fresh)
        }
        saveSession(auth, stayLoggedIn)
        return LoginResult.Success(auth.user)
    }

    // ── register ─────────────────────────────────────────────────────────────

    suspend fun isUsernameAvailable(username: String): Boolean =
        apiProvider.api.usernameAvailability(username).requireData().available

    /**
     * Unlike login, every unsuccessful status throws here, with the server's code or
     * "registration_failed". stayLoggedIn defaults to true.
     */
    suspend fun register(request: RegisterRequest, stayLoggedIn: Boolean = true): LoginResult {
        val response = apiProvider.api.register(request)
        if (!response.isSuccessful) {
            val body = parseErrorBody(response)
            throw ApiException(extractErrorCode(body) ?: "registration_failed", "Could not create account")
        }
        val auth = response.body()?.let { it.requireData() }
            ?: return LoginResult.InvalidCredentials()
        saveSession(auth, stayLoggedIn)
        return LoginResult.Success(auth.user)
    }

    // ── email helpers ────────────────────────────────────────────────────────

    suspend fun sendEmailCode(email: String, locale: String) {
        // Uses the same normalization as login. The locale is passed through unchanged.
        val normalized = email.trim().lowercase()
        val response = apiProvider.api.sendEmailCode(EmailCodeRequest(normalized, locale))
        if (!response.isSuccessful) {
            val body = parseErrorBody(response)
            throw ApiException(extractErrorCode(body) ?: "email_send_failed", "Could not send the code")
        }
    }

    suspend fun verifyEmailCode(email: String, code: String) {
        val normalized = email.trim().lowercase()
        // The code is trimmed as well, so whitespace around a pasted code does not reach the
        // server.
        val response = apiProvider.api.verifyEmailCode(EmailVerifyRequest(normalized, code.trim()))
        if (!response.isSuccessful) {
            val body = parseErrorBody(response)
            throw ApiException(extractErrorCode(body) ?: "invalid_code", "Invalid code")
        }
    }

    // ── profile / freeze / default art ───────────────────────────────────────

    suspend fun fetchCurrentUser(): UserProfile =
        apiProvider.api.me().requireData().also { saveProfile(it) }

    /**
     * Unlike fetchCurrentUser, this call only reads and leaves the session store untouched.
     */
    suspend fun getFreezeStatus(): FreezeStatus = apiProvider.api.myFreeze().requireData()

    suspend fun appealFreeze(message: String) {
        apiProvider.api.appealFreeze(FreezeAppealRequest(message)).requireSuccess()
    }

    suspend fun submitBanAppeal(identifier: String, message: String) {
        apiProvider.api.submitBanAppeal(BanAppealRequest(identifier, message)).requireSuccess()
    }

    suspend fun loadDefaultArt(): DefaultArtCatalog = apiProvider.api.packDefaults().requireData()

    // ── avatar / cover ───────────────────────────────────────────────────────

    suspend fun setAvatar(imageId: String): UserProfile =
        apiProvider.api.setAvatar(AvatarRequest(imageId)).requireData().also { saveProfile(it) }

    /**
     * As with setAvatar, the returned profile is written back, so the saved account's name, email
     * and avatar URL follow the server.
     */
    suspend fun setCover(imageId: String): UserProfile =
        apiProvider.api.setCover(CoverRequest(imageId)).requireData().also { saveProfile(it) }

    // ── session ──────────────────────────────────────────────────────────────

    suspend fun logout() {
        // The finally block clears the active session even when the revoke request throws, and the
        // exception still propagates afterwards. A null or blank refresh token skips the network
        // call.
        val refresh = sessionStore.currentRefreshToken()
        try {
            if (!refresh.isNullOrBlank()) apiProvider.api.logout(RefreshRequest(refresh))
        } finally {
            sessionStore.clearActiveSession()
        }
    }

    suspend fun deleteAccount(password: String) {
        // If requireSuccess throws, the steps below do not run and the local account stays. When
        // there is no current user id, only the active session is cleared.
        apiProvider.api.deleteAccount(DeleteAccountRequest(password)).requireSuccess()
        // Remove the deleted (signed-out) account's slot — not strand it as a logged-out row.
        sessionStore.getCurrentUserId()?.let(sessionStore::removeAccount)
            ?: sessionStore.clearActiveSession()
    }

    /** Best-effort revoke + drop one saved account. */
    suspend fun signOutSavedAccount(account: SavedAccount) {
        // runCatching swallows any revoke failure, so removing the local account on the next line
        // happens either way. Accounts without a session make no network call.
        if (account.hasSession) runCatching { apiProvider.api.logout(RefreshRequest(account.refreshToken)) }
        sessionStore.removeAccount(account.userId)
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun saveSession(auth: AuthResponse, stayLoggedIn: Boolean) {
        // The avatar URL is resolved through DefaultArtCache from the profile's avatar URI and id.
        // stayLoggedIn is passed unchanged to the store.
        sessionStore.storeAccount(
            SavedAccount(
                userId = auth.user.userId,
                displayName = auth.user.displayName,
                username = auth.user.username,
                email = auth.user.email,
                avatarUrl = DefaultArtCache.resolveUrl(auth.user.avatarUri, auth.user.avatarId),
                accessToken = auth.accessToken,
                refreshToken = auth.refreshToken,
            ),
            stayLoggedIn,
        )
    }

    /**
     * Only the display fields are updated here, and the stored access and refresh tokens stay as
     * they are.
     */
    private fun saveProfile(profile: UserProfile) {
        sessionStore.updateCredentials(
            displayName = profile.displayName,
            username = profile.username,
            email = profile.email,
            avatarUrl = DefaultArtCache.resolveUrl(profile.avatarUri, profile.avatarId),
        )
    }

    private fun parseBan(body: JsonObject): LoginResult.Banned? {
        // Only the code account_banned counts as a ban. Any other code returns null, so the 403
        // branch of login throws instead.
        if (extractErrorCode(body) != "account_banned") return null
        // JSON nulls are treated like missing fields. bannedUntil stays nullable, the other
        // strings become empty, and a missing or blank appealStatus becomes "none".
        return LoginResult.Banned(
            reason = body["reason"]?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
            bannedUntil = body["bannedUntil"]?.takeIf { !it.isJsonNull }?.asString,
            appealDeadline = body["appealDeadline"]?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
            appealToken = body["appealToken"]?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
            appealStatus = body["appealStatus"]?.takeIf { !it.isJsonNull }?.asString?.ifBlank { "none" } ?: "none",
        )
    }

    /**
     * Both a missing code and a JSON-null code give null, so callers can fall back to their own
     * default codes.
     */
    private fun extractErrorCode(body: JsonObject): String? =
        body["code"]?.takeIf { !it.isJsonNull }?.asString

    /** Parses the error body, descending into `data` or `error` when present. */
    private fun parseErrorBody(response: Response<*>): JsonObject {
        // Any failure while reading or parsing the body, including a body that is not a JSON
        // object, yields an empty JsonObject, so callers fall back to their defaults.
        val raw = runCatching {
            JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
        }.getOrNull() ?: JsonObject()
        // For {"error":{"code":"invalid_code"}} the inner object is returned, so extractErrorCode
        // finds "invalid_code". data is checked before error, and when neither is an object the
        // top-level object is used.
        return raw.get("data") as? JsonObject ?: raw.get("error") as? JsonObject ?: raw
    }
}
