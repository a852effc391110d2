/*
 * Builds two Retrofit clients for PickleApi against one base URL: a bare one used only to refresh
 * tokens, and an authenticated one that adds version, device and bearer headers to each request.
 * When a call gets a 401, OkHttp asks the authenticator. Under a shared lock, it either reuses a
 * token another thread already renewed or calls the refresh endpoint and stores the new pair in
 * the SessionStore. A rejected refresh clears the session and increments refreshVersion. A 403
 * whose body mentions account_frozen sets accountFrozen until clearAccountFrozen resets it.
 */
package com.belvalor.desktop.net

import com.google.gson.GsonBuilder
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.RefreshRequest
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** HTTP boundary with single-use refresh locking. */
class AuthApiClient(
    private val tokenStore: SessionStore,
    private val deviceInfo: DeviceIdentity,
    private val baseUrl: String,
) {
    private val gson = GsonBuilder().create()
    /**
     * Shared by the authenticator and buildWebSocketRequest so only one refresh runs at a time; a
     * thread that waited here finds the renewed token instead of spending the refresh token a
     * second time.
     */
    private val refreshLock = Any()
    /**
     * Starts at 0 and changes only in invalidateSession, so each rejected refresh yields a new
     * value, e.g. 0 to 1 on the first rejection.
     */
    private val mutableRefreshVersion = MutableStateFlow(0)
    val refreshVersion: StateFlow<Int> = mutableRefreshVersion.asStateFlow()

    // Emits true whenever a 403 account_frozen response is received.
    private val mutableAccountFrozen = kotlinx.coroutines.flow.MutableStateFlow(false)
    val accountFrozen: kotlinx.coroutines.flow.StateFlow<Boolean> = mutableAccountFrozen.asStateFlow()

    /**
     * StateFlow does not re-emit an equal value, so the flag must go back to false before a later
     * account_frozen response can signal again.
     */
    fun clearAccountFrozen() { mutableAccountFrozen.value = false }

    /**
     * This client has neither the authenticator nor the header interceptor, so a failing refresh
     * call never re-enters the authenticator or refreshLock.
     */
    private val authApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
        )
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(PickleApi::class.java)

    private val authenticator = Authenticator { _, response ->
        if (response.countPriorResponses() >= 2) return@Authenticator null
        synchronized(refreshLock) {
            // If the stored token is non-blank and differs from the one this request carried,
            // another thread refreshed meanwhile, so the request is retried with it and no refresh
            // call is made.
            val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ")
            val current = tokenStore.currentAccessToken()
            if (!current.isNullOrBlank() && current != failedToken) {
                return@Authenticator response.request.newBuilder()
                    .header("Authorization", "Bearer $current")
                    .build()
            }

            val refreshToken = tokenStore.currentRefreshToken() ?: return@Authenticator null
            var refreshed = refreshTokens(refreshToken)
            // Retry once after the refresh endpoint was unavailable.
            if (refreshed is TokenRefreshResult.Unavailable) {
                // The lock stays held during this pause, so other failing requests wait rather
                // than start their own refresh.
                runCatching { Thread.sleep(400) }
                refreshed = refreshTokens(refreshToken)
            }

            when (refreshed) {
                is TokenRefreshResult.Renewed -> {
                    // Storing before returning lets threads blocked on the lock pass the
                    // comparison above with the new token.
                    tokenStore.updateTokens(refreshed.accessToken, refreshed.refreshToken)
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${refreshed.accessToken}")
                        .build()
                }
                TokenRefreshResult.Rejected -> {
                    // Clear the stored session before bumping the refresh version.
                    invalidateSession()
                    null
                }
                // The session is kept, so a later request can still attempt a refresh.
                TokenRefreshResult.Unavailable -> null
            }
        }
    }

    /**
     * apiClient derives from this client through newBuilder and inherits its timeouts; rawClient
     * itself adds no headers and has no authenticator.
     */
    val rawClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()

    private val apiClient =
        rawClient.newBuilder()
            .addInterceptor(ContactNames.interceptor)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("X-Pickle-Client-Version", "58")
                    .apply {
                        addDeviceHeaders(this)
                        // The store is read at send time, so a token renewed by a concurrent call
                        // is picked up.
                        tokenStore.currentAccessToken()?.let { header("Authorization", "Bearer $it") }
                    }
                    .build()
                val response = chain.proceed(request)
                if (response.code == 403) {
                    // Only a body mentioning account_frozen opens the dialog — other 403s pass through silently.
                    val body = runCatching { response.peekBody(512).string() }.getOrNull()
                    if (body != null && body.contains("account_frozen")) {
                        mutableAccountFrozen.value = true
                    }
                }
                response
            }
            .authenticator(authenticator)
            .build()

    val api: PickleApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(apiClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PickleApi::class.java)

    /**
     * Renewed needs a successful response with non-null data. Rejected needs a 401 whose error
     * body contains invalid_refresh_token. Exceptions, other statuses and a 401 without that
     * marker all give Unavailable.
     */
    private fun refreshTokens(refreshToken: String): TokenRefreshResult {
        val call = runCatching { authApi.refreshSync(RefreshRequest(refreshToken)).execute() }
            .getOrElse { return TokenRefreshResult.Unavailable }
        val body = call.body()?.data
        return when {
            call.isSuccessful && body != null ->
                TokenRefreshResult.Renewed(body.accessToken, body.refreshToken)
            call.code() == 401 &&
                runCatching { call.errorBody()?.string() }.getOrNull().orEmpty().contains("invalid_refresh_token") ->
                TokenRefreshResult.Rejected
            else -> TokenRefreshResult.Unavailable
        }
    }

    /**
     * Being sealed lets the when blocks over these results stay exhaustive without an else branch.
     */
    private sealed interface TokenRefreshResult {
        data class Renewed(val accessToken: String, val refreshToken: String) : TokenRefreshResult
        data object Rejected : TokenRefreshResult
        data object Unavailable : TokenRefreshResult
    }

    /** Posts an empty body to the given path; only a successful response counts as reachable. */
    suspend fun checkEndpoint(path: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
            .post(ByteArray(0).toRequestBody())
            .build()
        runCatching { apiClient.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    suspend fun buildWebSocketRequest(path: String): Request = withContext(Dispatchers.IO) {
        synchronized(refreshLock) {
            val expiresAt = tokenStore.getAccessTokenExpiry()
            // Refreshes when the expiry is unknown or at most 30 seconds away, e.g. 20,000 ms left
            // refreshes and 45,000 ms does not; Unavailable keeps the old token.
            if (expiresAt == null || expiresAt - System.currentTimeMillis() <= 30_000) {
                tokenStore.currentRefreshToken()?.let { refreshToken ->
                    when (val refreshed = refreshTokens(refreshToken)) {
                        is TokenRefreshResult.Renewed ->
                            tokenStore.updateTokens(refreshed.accessToken, refreshed.refreshToken)
                        TokenRefreshResult.Rejected -> invalidateSession()
                        TokenRefreshResult.Unavailable -> Unit
                    }
                }
            }
        }
        val wsBase = baseUrl.trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        Request.Builder()
            .url("$wsBase/${path.trimStart('/')}")
            .apply {
                // Device headers are not added to the upgrade request, only the version and bearer
                // token.
                header("X-Pickle-Client-Version", "58")
                tokenStore.currentAccessToken()?.let { header("Authorization", "Bearer $it") }
            }
            .build()
    }

    private fun addDeviceHeaders(builder: Request.Builder) {
        // Omit every device header until the device id is known.
        if (deviceInfo.deviceId.isBlank()) return
        builder.header("X-Pickle-Device-Id", deviceInfo.deviceId)
        // Send the hardware hash only when it has its full 64 characters.
        val hw = deviceInfo.hwId
        if (hw.length == 64) {
            builder.header("X-Pickle-Hw-Id", hw)
        }
        builder.header("X-Pickle-Platform", "windows")
        builder.header("X-Pickle-App-Version", "0.1.16")
        encodeHeaderValue(deviceInfo.name)?.let { builder.header("X-Pickle-Device-Name", it) }
        encodeHeaderValue(deviceInfo.model)?.let { builder.header("X-Pickle-Device-Model", it) }
        // Send the country only as a 2-letter code; otherwise send no header.
        deviceInfo.country.takeIf { it.length == 2 }?.let { builder.header("X-Pickle-Country", it) }
    }

    private fun encodeHeaderValue(value: String): String? {
        // Trims, caps at 80 characters and returns null when nothing is left. URLEncoder then
        // escapes characters outside ASCII, which OkHttp refuses in header values, and turns
        // spaces into '+', e.g. "  My PC " becomes "My+PC".
        val bounded = value.trim().take(80)
        if (bounded.isBlank()) return null
        return runCatching { URLEncoder.encode(bounded, "UTF-8") }.getOrNull()
    }

    // Counts this response together with every prior response in its chain.
    private fun Response.countPriorResponses(): Int {
        // Example: a response whose priorResponse is the first 401 counts 2.
        var count = 0
        var prior: Response? = this
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    /**
     * Both callers hold refreshLock, which keeps this read-then-write increment from losing an
     * update.
     */
    private fun invalidateSession() {
        tokenStore.clearActiveSession()
        mutableRefreshVersion.value = mutableRefreshVersion.value + 1
    }

    private companion object
}
