/*
 * Declares the Retrofit contract for calls to the Pickle backend. Retrofit builds a proxy from
 * this interface. Each method becomes one OkHttp request to a relative path under api/v1, with
 * @Body objects serialized by the configured converter and replies decoded into the declared type.
 * The interface also extends CostreamGamesApi and ViewerWhepApi, so the same proxy instance serves
 * those methods. Results come in three shapes. A bare ApiEnvelope from a suspend call throws on a
 * non-2xx status. A Response wrapper returns the status and error body without throwing.
 * refreshSync returns a Call that can be executed without a coroutine. The interface holds no
 * state, so any order between calls is up to the callers.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.data.avatarframes.StreamFrameStoreResponse
import com.belvalor.shared.data.network.costreamgames.CostreamGamesApi
import com.belvalor.shared.data.network.playback.ViewerWhepApi
import com.belvalor.shared.domain.model.ActivePunishment
import com.belvalor.shared.domain.model.AvatarFrameHolder
import com.belvalor.shared.domain.model.CommunityReport
import com.belvalor.shared.domain.model.CostreamRequest
import com.belvalor.shared.domain.model.DesktopColumns
import com.belvalor.shared.domain.model.FavoriteGamesRequest
import com.belvalor.shared.domain.model.FreezeStatus
import com.belvalor.shared.domain.model.FriendState
import com.belvalor.shared.domain.model.GiftResult
import com.belvalor.shared.domain.model.GiftSaleResult
import com.belvalor.shared.domain.model.LiveStream
import com.belvalor.shared.domain.model.LiveStreamChatMessage
import com.belvalor.shared.domain.model.MissionsState
import com.belvalor.shared.domain.model.NotificationPage
import com.belvalor.shared.domain.model.PersonalDataRequest
import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment
import com.belvalor.shared.domain.model.PostViewer
import com.belvalor.shared.domain.model.ProfileLayout
import com.belvalor.shared.domain.model.ProfileLikeState
import com.belvalor.shared.domain.model.ReportRequest
import com.belvalor.shared.domain.model.StreamViewer
import com.belvalor.shared.domain.model.TwinAccount
import com.belvalor.shared.domain.model.UserGift
import com.belvalor.shared.domain.model.UserProfile
import com.belvalor.shared.domain.model.UserSuggestion
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit client for the Pickle backend.
 */
interface PickleApi : CostreamGamesApi, ViewerWhepApi {
    // Remote default-art catalog.
    @GET("api/v1/packs/defaults")
    suspend fun packDefaults(): ApiEnvelope<DefaultArtCatalog>

    // Android self-update policy.
    @GET("api/v1/app-updates/android")
    suspend fun androidAppUpdatePolicy(): ApiEnvelope<AppUpdatePolicy>

    /**
     * The username is sent as a query value, which Retrofit percent-encodes. Spaces or symbols the
     * user types therefore cannot break the query string. Because the return type is the bare
     * envelope, a non-2xx status reaches the caller as an HttpException rather than as a value.
     */
    @GET("api/v1/auth/username-availability")
    suspend fun usernameAvailability(@Query("username") username: String): ApiEnvelope<AvailabilityResponse>

    /**
     * Returning Response keeps a rejected registration from throwing. The caller reads code() and
     * errorBody() to see why it failed. body() is null whenever the status is not 2xx, so it must
     * be checked before the AuthResponse inside is used.
     */
    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<ApiEnvelope<AuthResponse>>

    @POST("api/v1/auth/login")
    suspend fun login(
        @Body body: LoginRequest,
        @Header("X-Pickle-2FA-Trust") trustToken: String? = null,
    ): Response<ApiEnvelope<AuthResponse>>

    /**
     * Wrapped in Response like login, so a rejected code comes back as a status the caller can
     * inspect. Nothing is thrown for an HTTP error. Only transport failures such as an IOException
     * still throw.
     */
    @POST("api/v1/auth/2fa/verify")
    suspend fun verifySecondFactor(@Body body: SecondFactorRequest): Response<ApiEnvelope<AuthResponse>>

    /**
     * Each call is one independent POST. The interface does no scheduling, backoff or retry, so
     * repeated polling and its interval are entirely up to the caller. It shares the
     * ChallengeRequest body type with requestTwoFactorRecovery below.
     */
    @POST("api/v1/auth/2fa/poll")
    suspend fun pollSecondFactor(@Body body: ChallengeRequest): Response<ApiEnvelope<TwoFactorPollResponse>>

    /**
     * Takes the same ChallengeRequest body as pollSecondFactor but decodes a
     * TwoFactorRecoveryResponse. A caller holding one challenge object can send it to either route
     * without building a new body.
     */
    @POST("api/v1/auth/2fa/recovery")
    suspend fun requestTwoFactorRecovery(@Body body: ChallengeRequest): Response<ApiEnvelope<TwoFactorRecoveryResponse>>

    /**
     * A GET with no parameters. Wrapping the envelope in Response lets the settings screen handle
     * a non-2xx status without a try/catch around the call.
     */
    @GET("api/v1/me/account/2fa")
    suspend fun twoFactorStatus(): Response<ApiEnvelope<TwoFactorStatusResponse>>

    /**
     * Sends a TwoFactorPasswordRequest body and decodes a TwoFactorSetupResponse.
     * enableTwoFactorApprovalOnly below uses the same body type but decodes backup codes instead.
     */
    @POST("api/v1/me/account/2fa/setup")
    suspend fun startTwoFactorSetup(@Body body: TwoFactorPasswordRequest): Response<ApiEnvelope<TwoFactorSetupResponse>>

    /**
     * Decodes a BackupCodesResponse. regenerateBackupCodes and enableTwoFactorApprovalOnly decode
     * the same type, so one result handler can display codes from all three calls.
     */
    @POST("api/v1/me/account/2fa/enable")
    suspend fun enableTwoFactor(@Body body: TwoFactorCodeRequest): Response<ApiEnvelope<BackupCodesResponse>>

    /**
     * Response<Unit> means no body is parsed. Success or failure is known only from the status
     * code, so the caller must check isSuccessful() rather than expect any returned data.
     */
    @POST("api/v1/me/account/2fa/disable")
    suspend fun disableTwoFactor(@Body body: TwoFactorDisableRequest): Response<Unit>

    /**
     * Reuses TwoFactorDisableRequest as its body type, the same as disableTwoFactor. It decodes
     * fresh backup codes instead of returning an empty Unit response.
     */
    @POST("api/v1/me/account/2fa/backup-codes")
    suspend fun regenerateBackupCodes(@Body body: TwoFactorDisableRequest): Response<ApiEnvelope<BackupCodesResponse>>

    /**
     * Takes only the password body used by startTwoFactorSetup, yet returns backup codes directly,
     * without the code step that enableTwoFactor takes.
     */
    @POST("api/v1/me/account/2fa/enable-approval")
    suspend fun enableTwoFactorApprovalOnly(@Body body: TwoFactorPasswordRequest): Response<ApiEnvelope<BackupCodesResponse>>

    /**
     * A PUT that answers with a full TwoFactorStatusResponse, the same type twoFactorStatus
     * returns. A caller can replace its cached status with this reply instead of issuing another
     * GET.
     */
    @PUT("api/v1/me/account/2fa/methods")
    suspend fun setTwoFactorMethods(@Body body: TwoFactorMethodsRequest): Response<ApiEnvelope<TwoFactorStatusResponse>>

    @DELETE("api/v1/me/account/2fa/trusted-devices")
    suspend fun forgetTrustedDevices(): Response<Unit>

    @POST("api/v1/me/account/2fa/recovery/cancel")
    suspend fun cancelTwoFactorRecovery(): Response<Unit>

    /**
     * The list is wrapped in LoginRequestsResponse rather than a bare List. Its requestId values
     * are the strings that approveLogin and denyLogin put into their paths.
     */
    @GET("api/v1/me/login-requests")
    suspend fun loginRequests(): Response<ApiEnvelope<LoginRequestsResponse>>

    /**
     * The requestId string is percent-encoded into one path segment. approveLogin and denyLogin
     * differ only in the final literal segment of the path.
     */
    @POST("api/v1/me/login-requests/{requestId}/approve")
    suspend fun approveLogin(@Path("requestId") requestId: String): Response<Unit>

    /**
     * Mirrors approveLogin. Both return Response<Unit>, so a request that is already handled or
     * unknown shows up as a non-2xx status rather than an exception.
     */
    @POST("api/v1/me/login-requests/{requestId}/deny")
    suspend fun denyLogin(@Path("requestId") requestId: String): Response<Unit>

    /**
     * sendEmailCode and verifyEmailCode both return Response<Unit>. Only the status tells whether
     * the code was sent or accepted.
     */
    @POST("api/v1/auth/email/code")
    suspend fun sendEmailCode(@Body body: EmailCodeRequest): Response<Unit>

    /**
     * Takes an EmailVerifyRequest body. Like sendEmailCode, it yields no data, so a wrong code is
     * detected from the status code and errorBody() alone.
     */
    @POST("api/v1/auth/email/verify")
    suspend fun verifyEmailCode(@Body body: EmailVerifyRequest): Response<Unit>

    /**
     * The password-reset calls use distinct body types: ForgotPasswordRequest, then
     * VerifyResetRequest, then ResetPasswordRequest. The first two decode envelopes, while
     * resetPassword returns only a status.
     */
    @POST("api/v1/auth/password/forgot")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): Response<ApiEnvelope<ForgotPasswordResponse>>

    /**
     * The VerifyResetResponse arrives inside Response. An invalid code can therefore be read from
     * the status without catching an exception.
     */
    @POST("api/v1/auth/password/verify")
    suspend fun verifyResetCode(@Body body: VerifyResetRequest): Response<ApiEnvelope<VerifyResetResponse>>

    /**
     * Response<Unit> means a successful reset returns no tokens or profile. Any follow-up state
     * has to come from other calls.
     */
    @POST("api/v1/auth/password/reset")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): Response<Unit>

    /**
     * Carries the same optional X-Pickle-2FA-Trust header as login, dropped when null. Both calls
     * therefore decode the same AuthResponse shape.
     */
    @POST("api/v1/auth/google")
    suspend fun googleSignIn(
        @Body body: GoogleSignInRequest,
        @Header("X-Pickle-2FA-Trust") trustToken: String? = null,
    ): Response<ApiEnvelope<AuthResponse>>

    /**
     * The userId is percent-encoded into the path. The bare envelope return means a non-2xx status
     * throws HttpException to the caller.
     */
    @GET("api/v1/moderation/users/{userId}/email")
    suspend fun moderationUserEmail(
        @Path("userId") userId: String,
    ): ApiEnvelope<ModerationUserEmail>
    /**
     * Decodes the same UserSuggestion list type as searchUsers. Results from both searches can be
     * shown with the same UI model.
     */
    @GET("api/v1/moderation/users/search-email")
    suspend fun moderationSearchByEmail(
        @Query("q") query: String,
    ): ApiEnvelope<List<UserSuggestion>>

    /**
     * All three query values are required and have no defaults, so callers must pick the page
     * explicitly. For example, sort="new", limit=50, offset=100 builds
     * api/v1/moderation/users?sort=new&limit=50&offset=100, the third page of fifty.
     */
    @GET("api/v1/moderation/users")
    suspend fun moderationUsers(
        @Query("sort") sort: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): ApiEnvelope<StaffUserPage>

    /**
     * range is a required free-form string sent as ?range=…. The interface does not restrict which
     * values are accepted.
     */
    @GET("api/v1/moderation/stats")
    suspend fun adminStats(
        @Query("range") range: String,
    ): ApiEnvelope<AdminStats>
    /**
     * Shares its path with adjustAdminWallet. GET reads the wallet and POST changes it, and both
     * decode AdminWalletResponse.
     */
    @GET("api/v1/admin/users/{userId}/wallet")
    suspend fun adminWallet(
        @Path("userId") userId: String,
    ): ApiEnvelope<AdminWalletResponse>

    /**
     * Returns the updated AdminWalletResponse, so the caller can show the new balance without a
     * second GET to adminWallet.
     */
    @POST("api/v1/admin/users/{userId}/wallet")
    suspend fun adjustAdminWallet(
        @Path("userId") userId: String,
        @Body body: AdminCoinAdjustmentRequest,
    ): ApiEnvelope<AdminWalletResponse>

    /**
     * The only method here that is not suspend. It returns a Call, so execute() runs it blocking
     * on the current thread, from code with no coroutine scope, and enqueue() runs it
     * asynchronously. A Call instance can be executed only once, so a retry needs clone().
     */
    @POST("api/v1/auth/refresh")
    fun refreshSync(@Body body: RefreshRequest): Call<ApiEnvelope<TokenResponse>>

    /**
     * Returns only a status. Whether the appeal was stored must be judged from isSuccessful() and
     * errorBody().
     */
    @POST("api/v1/auth/ban-appeal")
    suspend fun submitBanAppeal(@Body body: BanAppealRequest): Response<Unit>

    /**
     * Sends the same RefreshRequest body type that refreshSync uses. logoutAll below takes no body
     * at all.
     */
    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: RefreshRequest): Response<Unit>

    @POST("api/v1/auth/logout-all")
    suspend fun logoutAll(): Response<Unit>

    // Self-service account deletion.
    @HTTP(method = "DELETE", path = "api/v1/me/account", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): Response<Unit>

    /**
     * A bare envelope of UserProfile. A non-2xx status throws HttpException instead of yielding a
     * profile.
     */
    @GET("api/v1/me")
    suspend fun me(): ApiEnvelope<UserProfile>

    /**
     * A PATCH with an UpdateProfileRequest. The reply is the full UserProfile, which callers can
     * store in place of their cached copy.
     */
    @PATCH("api/v1/me")
    suspend fun updateMe(
        @Body body: UpdateProfileRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * A PUT to the note sub-resource. Like updateMe, it answers with the whole UserProfile rather
     * than just the note.
     */
    @PUT("api/v1/me/note")
    suspend fun updateProfileNote(
        @Body body: ProfileNoteRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * touchPresence and leavePresence share one path and differ only in verb, POST here and DELETE
     * below. Neither reads a body.
     */
    @POST("api/v1/me/presence")
    suspend fun touchPresence(): Response<Unit>

    /**
     * The DELETE counterpart of touchPresence. A non-2xx status is returned as a value, not
     * thrown.
     */
    @DELETE("api/v1/me/presence")
    suspend fun leavePresence(): Response<Unit>

    /**
     * Returns the updated UserProfile. The new avatar is taken from the profile the server sends
     * back, not from the request.
     */
    @PUT("api/v1/me/avatar")
    suspend fun setAvatar(
        @Body body: AvatarRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * Same pattern as setAvatar, with a CoverRequest body. The reply replaces the caller's cached
     * profile.
     */
    @PUT("api/v1/me/cover")
    suspend fun setCover(
        @Body body: CoverRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * Defaults build api/v1/profiles?limit=200&offset=0. Kotlin fills these in at the call site,
     * so profiles() and profiles(200, 0) send identical requests.
     */
    @GET("api/v1/profiles")
    suspend fun profiles(
        @Query("limit") limit: Int = 200,
        @Query("offset") offset: Int = 0,
    ): ApiEnvelope<List<UserProfile>>

    /**
     * userId is percent-encoded into the single path segment, so characters like / cannot split
     * the path.
     */
    @GET("api/v1/users/{userId}")
    suspend fun profile(
        @Path("userId") userId: String,
    ): ApiEnvelope<UserProfile>

    /**
     * With defaults the URL is api/v1/users/{id}/posts?limit=20. A null beforeId is dropped from
     * the query. userPosts(id, beforeId = 512) sends ?limit=20&beforeId=512.
     */
    @GET("api/v1/users/{userId}/posts")
    suspend fun userPosts(
        @Path("userId") userId: String,
        @Query("limit") limit: Int = 20,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<List<Post>>

    /**
     * There are no limit or offset parameters, so the whole list comes back in one decoded
     * envelope.
     */
    @GET("api/v1/users/{userId}/followers")
    suspend fun followers(
        @Path("userId") userId: String,
    ): ApiEnvelope<List<UserProfile>>

    /**
     * Same shape as followers, on the following segment.
     */
    @GET("api/v1/users/{userId}/following")
    suspend fun following(
        @Path("userId") userId: String,
    ): ApiEnvelope<List<UserProfile>>

    /**
     * follow uses PUT and unfollow uses DELETE on the same path. Each returns only a status.
     */
    @PUT("api/v1/users/{userId}/follow")
    suspend fun follow(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * The DELETE twin of follow. The caller updates its own follow state from isSuccessful().
     */
    @DELETE("api/v1/users/{userId}/follow")
    suspend fun unfollow(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * A PATCH with PersonalDataRequest. It returns the full UserProfile.
     */
    @PATCH("api/v1/me/personal")
    suspend fun updatePersonal(
        @Body body: PersonalDataRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * includeSelf is a non-null Boolean, so it is always appended, for example
     * ?q=ann&includeSelf=false. Passing true asks for the caller's own account to be included.
     */
    @GET("api/v1/users/search")
    suspend fun searchUsers(
        @Query("q") query: String,
        @Query("includeSelf") includeSelf: Boolean = false,
    ): ApiEnvelope<List<UserSuggestion>>

    /**
     * The read, like and unlike calls all decode ProfileLikeState. The caller can overwrite its
     * local state with each reply instead of toggling it optimistically.
     */
    @GET("api/v1/users/{userId}/profile-like")
    suspend fun profileLikeState(
        @Path("userId") userId: String,
    ): ApiEnvelope<ProfileLikeState>

    /**
     * PUT on the same path that profileLikeState reads. The returned state reflects the server's
     * count after the like.
     */
    @PUT("api/v1/users/{userId}/profile-like")
    suspend fun likeProfile(
        @Path("userId") userId: String,
    ): ApiEnvelope<ProfileLikeState>

    /**
     * The DELETE twin of likeProfile. It also returns the resulting ProfileLikeState.
     */
    @DELETE("api/v1/users/{userId}/profile-like")
    suspend fun unlikeProfile(
        @Path("userId") userId: String,
    ): ApiEnvelope<ProfileLikeState>

    /**
     * blockUser and unblockUser are PUT and DELETE on one path. Neither returns data, so the
     * blocked list must be reloaded through blockedUsers or blockRelations.
     */
    @PUT("api/v1/users/{userId}/block")
    suspend fun blockUser(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Mirrors blockUser with DELETE. Only the status reports the outcome.
     */
    @DELETE("api/v1/users/{userId}/block")
    suspend fun unblockUser(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * A PATCH with a RoleRequest body under the moderation prefix. The reply carries no data, so
     * the new role is not echoed back.
     */
    @PATCH("api/v1/moderation/users/{userId}/role")
    suspend fun setUserRole(
        @Path("userId") userId: String,
        @Body body: RoleRequest,
    ): Response<Unit>

    /**
     * Decodes UserSuggestion items, the same lightweight type the user search uses, rather than
     * full profiles.
     */
    @GET("api/v1/me/blocked")
    suspend fun blockedUsers(): ApiEnvelope<List<UserSuggestion>>

    /**
     * Takes the shared ReportRequest domain model as its body and returns only a status.
     */
    @POST("api/v1/reports")
    suspend fun submitReport(
        @Body body: ReportRequest,
    ): Response<Unit>

    /**
     * A single GET returning MissionsState. It is separate from the progression missions routes
     * further down.
     */
    @GET("api/v1/missions")
    suspend fun missions(): ApiEnvelope<MissionsState>

    /**
     * Decodes an AvatarFrameStoreResponse. frameId values taken from it feed the purchase, equip
     * and admin frame routes.
     */
    @GET("api/v1/avatar-frames")
    suspend fun avatarFrames(): ApiEnvelope<AvatarFrameStoreResponse>

    /**
     * The frameId is placed into the path. The reply is an AvatarFramePurchaseResponse envelope,
     * and a non-2xx status throws.
     */
    @POST("api/v1/avatar-frames/{frameId}/purchase")
    suspend fun purchaseAvatarFrame(
        @Path("frameId") frameId: String,
    ): ApiEnvelope<AvatarFramePurchaseResponse>

    /**
     * Returns the whole List of CustomAvatarFrameDto rather than the single edited frame. The
     * caller can replace its entire admin list with the reply.
     */
    @PATCH("api/v1/admin/avatar-frames/{frameId}")
    suspend fun updateAvatarFrame(
        @Path("frameId") frameId: String,
        @Body body: UpdateAvatarFrameRequest,
    ): ApiEnvelope<List<CustomAvatarFrameDto>>

    /**
     * Lists holders of one frame as AvatarFrameHolder items. The IDs there pair with
     * grantAvatarFrame and revokeAvatarFrame.
     */
    @GET("api/v1/admin/avatar-frames/{frameId}/holders")
    suspend fun avatarFrameHolders(
        @Path("frameId") frameId: String,
    ): ApiEnvelope<List<AvatarFrameHolder>>

    /**
     * grantAvatarFrame and revokeAvatarFrame share a two-segment path and differ only by verb.
     * Both decode AvatarFrameGrantResponse.
     */
    @POST("api/v1/admin/avatar-frames/{frameId}/holders/{userId}")
    suspend fun grantAvatarFrame(
        @Path("frameId") frameId: String,
        @Path("userId") userId: String,
    ): ApiEnvelope<AvatarFrameGrantResponse>

    /**
     * The DELETE twin of grantAvatarFrame, with both IDs percent-encoded into the path.
     */
    @DELETE("api/v1/admin/avatar-frames/{frameId}/holders/{userId}")
    suspend fun revokeAvatarFrame(
        @Path("frameId") frameId: String,
        @Path("userId") userId: String,
    ): ApiEnvelope<AvatarFrameGrantResponse>

    /**
     * Equipping names the frame in the path, while unequipping below uses a path without an ID.
     * Both return AvatarFrameEquipResponse.
     */
    @PUT("api/v1/me/avatar-frame/{frameId}")
    suspend fun equipAvatarFrame(
        @Path("frameId") frameId: String,
    ): ApiEnvelope<AvatarFrameEquipResponse>

    /**
     * Takes no frame ID, since it clears whatever frame is equipped on the caller's own profile
     * path.
     */
    @DELETE("api/v1/me/avatar-frame")
    suspend fun unequipAvatarFrame(): ApiEnvelope<AvatarFrameEquipResponse>

    /**
     * The profile-effect calls repeat the avatar-frame pattern: store, purchase, equip by ID, and
     * unequip without ID, each with its own response type.
     */
    @GET("api/v1/profile-effects")
    suspend fun profileEffects(): ApiEnvelope<ProfileEffectStoreResponse>

    /**
     * effectId is percent-encoded into the path. The result is decoded as
     * ProfileEffectPurchaseResponse.
     */
    @POST("api/v1/profile-effects/{effectId}/purchase")
    suspend fun purchaseProfileEffect(
        @Path("effectId") effectId: String,
    ): ApiEnvelope<ProfileEffectPurchaseResponse>

    /**
     * PUT to the caller's own profile-effect path with the effect's ID. It decodes
     * ProfileEffectEquipResponse.
     */
    @PUT("api/v1/me/profile-effect/{effectId}")
    suspend fun equipProfileEffect(
        @Path("effectId") effectId: String,
    ): ApiEnvelope<ProfileEffectEquipResponse>

    /**
     * Clears the equipped effect. There is no ID because the path addresses the caller's single
     * slot.
     */
    @DELETE("api/v1/me/profile-effect")
    suspend fun unequipProfileEffect(): ApiEnvelope<ProfileEffectEquipResponse>

    /**
     * Decodes StreamFrameStoreResponse, imported from the avatarframes data package rather than
     * declared alongside this interface.
     */
    @GET("api/v1/stream-frames")
    suspend fun streamFrames(): ApiEnvelope<StreamFrameStoreResponse>

    @POST("api/v1/stream-frames/{frameId}/purchase")
    suspend fun purchaseStreamFrame(
        @Path("frameId") frameId: String,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Same untyped Map reply as purchaseStreamFrame, so field names and value types are checked by
     * the caller at runtime.
     */
    @PUT("api/v1/me/stream-frame/{frameId}")
    suspend fun equipStreamFrame(
        @Path("frameId") frameId: String,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Untyped Map reply again. Keys the caller expects may be missing, and lookups return null in
     * that case.
     */
    @DELETE("api/v1/me/stream-frame")
    suspend fun unequipStreamFrame(): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Fetches another user's effect as PublicProfileEffectResponse, a different type from the
     * caller's own store reply.
     */
    @GET("api/v1/users/{userId}/profile-effect")
    suspend fun userProfileEffect(
        @Path("userId") userId: String,
    ): ApiEnvelope<PublicProfileEffectResponse>

    /**
     * The default is a non-null String, so Retrofit always appends q. Nullable filters elsewhere
     * drop out of the URL when null.
     */
    @GET("api/v1/me/friends")
    suspend fun friends(
        @Query("q") query: String = "",
    ): ApiEnvelope<List<UserProfile>>

    /**
     * The default builds ?limit=10. A larger limit just changes that query value.
     */
    @GET("api/v1/users/suggestions")
    suspend fun userSuggestions(
        @Query("limit") limit: Int = 10,
    ): ApiEnvelope<List<UserProfile>>

    /**
     * myStatus and setMyStatus both decode UserStatusDto, the same type friendStatuses lists.
     */
    @GET("api/v1/me/status")
    suspend fun myStatus(): ApiEnvelope<UserStatusDto>

    /**
     * A PUT with SetStatusRequest. It returns the stored UserStatusDto, so the caller can show the
     * server's normalized version.
     */
    @PUT("api/v1/me/status")
    suspend fun setMyStatus(
        @Body body: SetStatusRequest,
    ): ApiEnvelope<UserStatusDto>

    /**
     * Unusually, this returns Response<ApiEnvelope<Unit>>. The status is readable without an
     * exception, and a successful body is an envelope whose payload is Unit.
     */
    @DELETE("api/v1/me/status")
    suspend fun clearMyStatus(): Response<ApiEnvelope<Unit>>

    /**
     * Returns a List of UserStatusDto with no paging parameters.
     */
    @GET("api/v1/friends/statuses")
    suspend fun friendStatuses(): ApiEnvelope<List<UserStatusDto>>

    /**
     * Decodes every conversation in one List of DirectConversation. No cursor is sent.
     */
    @GET("api/v1/direct-chats")
    suspend fun directChats(): ApiEnvelope<List<DirectConversation>>

    /**
     * Returns a DirectChatUser for the partner addressed by userId in the path.
     */
    @GET("api/v1/direct-chats/{userId}/partner")
    suspend fun directChatPartner(
        @Path("userId") userId: String,
    ): ApiEnvelope<DirectChatUser>

    /**
     * kind is required, and a null beforeId is omitted. directChatMedia(id, "image") sends
     * ?kind=image, while adding beforeId = 300 sends ?kind=image&beforeId=300.
     */
    @GET("api/v1/direct-chats/{userId}/media")
    suspend fun directChatMedia(
        @Path("userId") userId: String,
        @Query("kind") kind: String,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<ChatMediaPage>

    @GET("api/v1/direct-chats/{userId}/media-kinds")
    suspend fun directChatMediaKinds(
        @Path("userId") userId: String,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Boolean>>

    /**
     * A POST with a ClearDirectChatRequest body. Clearing is not a DELETE, which lets the request
     * carry options in that body.
     */
    @POST("api/v1/direct-chats/{userId}/clear")
    suspend fun clearDirectChat(
        @Path("userId") userId: String,
        @Body body: ClearDirectChatRequest,
    ): Response<Unit>

    /**
     * Wrapped in CommonCommunitiesResponse rather than a bare list.
     */
    @GET("api/v1/users/{userId}/common-communities")
    suspend fun commonCommunities(
        @Path("userId") userId: String,
    ): ApiEnvelope<CommonCommunitiesResponse>

    /**
     * pin and unpin share one path, and both decode DirectPinsResponse. messageId is a Long and is
     * written into the path as its decimal text.
     */
    @PUT("api/v1/direct-chats/{userId}/messages/{messageId}/pin")
    suspend fun pinDirectMessage(
        @Path("userId") userId: String,
        @Path("messageId") messageId: Long,
    ): ApiEnvelope<DirectPinsResponse>

    /**
     * The DELETE twin of pinDirectMessage. The returned pins replace the caller's pinned set.
     */
    @DELETE("api/v1/direct-chats/{userId}/messages/{messageId}/pin")
    suspend fun unpinDirectMessage(
        @Path("userId") userId: String,
        @Path("messageId") messageId: Long,
    ): ApiEnvelope<DirectPinsResponse>

    /**
     * Same kind and beforeId paging as directChatMedia, but it addresses a community by numeric
     * ID. Both decode ChatMediaPage.
     */
    @GET("api/v1/communities/{communityId}/media")
    suspend fun communityMedia(
        @Path("communityId") communityId: Long,
        @Query("kind") kind: String,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<ChatMediaPage>

    /**
     * The query follows parameter order. The defaults give ?limit=30, and directChatMessages(id,
     * beforeId = 900) gives ?beforeId=900&limit=30. The result is a DirectThread, not a bare list.
     */
    @GET("api/v1/direct-chats/{userId}/messages")
    suspend fun directChatMessages(
        @Path("userId") userId: String,
        @Query("beforeId") beforeId: Long? = null,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<DirectThread>

    /**
     * Returns the stored DirectMessage. Server-assigned fields such as its ID come from this
     * reply, not from the request.
     */
    @POST("api/v1/direct-chats/{userId}/messages")
    suspend fun sendDirectMessage(
        @Path("userId") userId: String,
        @Body body: SendDirectMessageRequest,
    ): ApiEnvelope<DirectMessage>

    /**
     * A POST to a literal forward segment under messages. It decodes ForwardedDirectMessages
     * rather than a single message.
     */
    @POST("api/v1/direct-chats/{userId}/messages/forward")
    suspend fun forwardDirectMessages(
        @Path("userId") userId: String,
        @Body body: ForwardDirectMessageRequest,
    ): ApiEnvelope<ForwardedDirectMessages>

    /**
     * Batch deletion is a POST with the IDs in a DeleteDirectMessagesRequest body, not a DELETE.
     * Only a status comes back.
     */
    @POST("api/v1/direct-chats/{userId}/messages/delete")
    suspend fun deleteDirectMessages(
        @Path("userId") userId: String,
        @Body body: DeleteDirectMessagesRequest,
    ): Response<Unit>

    /**
     * A PATCH on one message. It returns the edited DirectMessage so the caller can swap it into
     * its list.
     */
    @PATCH("api/v1/direct-chats/{userId}/messages/{messageId}")
    suspend fun editDirectMessage(
        @Path("userId") userId: String,
        @Path("messageId") messageId: Long,
        @Body body: EditDirectMessageRequest,
    ): ApiEnvelope<DirectMessage>

    /**
     * Setting a reaction is a PUT with a body. Removing it is a DELETE without one. Both return
     * the updated DirectMessage.
     */
    @PUT("api/v1/direct-chats/{userId}/messages/{messageId}/reaction")
    suspend fun reactDirectMessage(
        @Path("userId") userId: String,
        @Path("messageId") messageId: Long,
        @Body body: DirectMessageReactionRequest,
    ): ApiEnvelope<DirectMessage>

    /**
     * Needs no body because the path names the message. The reply is the message after removal.
     */
    @DELETE("api/v1/direct-chats/{userId}/messages/{messageId}/reaction")
    suspend fun removeDirectMessageReaction(
        @Path("userId") userId: String,
        @Path("messageId") messageId: Long,
    ): ApiEnvelope<DirectMessage>

    /**
     * Sends a MarkDirectReadRequest and decodes DirectReadResponse.
     */
    @POST("api/v1/direct-chats/{userId}/read")
    suspend fun markDirectChatRead(
        @Path("userId") userId: String,
        @Body body: MarkDirectReadRequest,
    ): ApiEnvelope<DirectReadResponse>

    /**
     * A PATCH on the conversation path itself. It returns the resulting DirectChatPreferences.
     */
    @PATCH("api/v1/direct-chats/{userId}")
    suspend fun updateDirectChat(
        @Path("userId") userId: String,
        @Body body: DirectChatPreferencesRequest,
    ): ApiEnvelope<DirectChatPreferences>

    /**
     * forEveryone is nullable, so the default sends no query at all. true appends
     * ?forEveryone=true and false appends ?forEveryone=false.
     */
    @DELETE("api/v1/direct-chats/{userId}")
    suspend fun hideDirectChat(
        @Path("userId") userId: String,
        @Query("forEveryone") forEveryone: Boolean? = null,
    ): Response<Unit>

    /**
     * Both defaults are non-null, so communities() always sends q and scope=all.
     */
    @GET("api/v1/communities")
    suspend fun communities(
        @Query("q") query: String = "",
        @Query("scope") scope: String = "all",
    ): ApiEnvelope<List<Community>>

    /**
     * Returns the created Community, including its server-assigned Long ID used by every
     * communityId path below.
     */
    @POST("api/v1/communities")
    suspend fun createCommunity(
        @Body body: CreateCommunityRequest,
    ): ApiEnvelope<Community>

    /**
     * Looks up by numeric ID. communityByUsername below reaches the same type through a string
     * path.
     */
    @GET("api/v1/communities/{communityId}")
    suspend fun community(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<Community>

    /**
     * The literal by-username segment keeps this route separate from community(communityId). The
     * username is percent-encoded into its own segment.
     */
    @GET("api/v1/communities/by-username/{username}")
    suspend fun communityByUsername(
        @Path("username") username: String,
    ): ApiEnvelope<Community>

    /**
     * Joining is a PUT on membership and returns the updated Community. Leaving is a DELETE on the
     * same path and returns only a status.
     */
    @PUT("api/v1/communities/{communityId}/membership")
    suspend fun joinCommunity(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<Community>

    /**
     * Response<Unit>, so the caller learns only success or failure and must update its own
     * community list.
     */
    @DELETE("api/v1/communities/{communityId}/membership")
    suspend fun leaveCommunity(
        @Path("communityId") communityId: Long,
    ): Response<Unit>

    /**
     * Deletes the community. No body is sent and none is parsed.
     */
    @DELETE("api/v1/communities/{communityId}")
    suspend fun deleteCommunity(
        @Path("communityId") communityId: Long,
    ): Response<Unit>

    /**
     * Returns CommunityChatGroup items with no parameters.
     */
    @GET("api/v1/community-chats")
    suspend fun communityChatGroups(): ApiEnvelope<List<CommunityChatGroup>>

    /**
     * A PUT with CommunityChatPrefsRequest that returns only a status.
     */
    @PUT("api/v1/communities/{communityId}/chat-prefs")
    suspend fun setCommunityChatPrefs(
        @Path("communityId") communityId: Long,
        @Body body: CommunityChatPrefsRequest,
    ): Response<Unit>

    /**
     * updateCommunityProfile and setCommunityPermissions both answer with the full Community,
     * which replaces the caller's copy.
     */
    @PUT("api/v1/communities/{communityId}/profile")
    suspend fun updateCommunityProfile(
        @Path("communityId") communityId: Long,
        @Body body: UpdateCommunityProfileRequest,
    ): ApiEnvelope<Community>

    /**
     * A PUT with SetCommunityPermissionsRequest. Like the profile update, it returns the whole
     * Community.
     */
    @PUT("api/v1/communities/{communityId}/permissions")
    suspend fun setCommunityPermissions(
        @Path("communityId") communityId: Long,
        @Body body: SetCommunityPermissionsRequest,
    ): ApiEnvelope<Community>

    /**
     * Returns every member in one list. No paging parameters are sent.
     */
    @GET("api/v1/communities/{communityId}/members")
    suspend fun communityMembers(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityMember>>

    /**
     * Decodes CommunityBan items. The userId in each pairs with unbanCommunityMember.
     */
    @GET("api/v1/communities/{communityId}/bans")
    suspend fun communityBans(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityBan>>

    /**
     * PUT to the member's role sub-path. It returns the Community rather than the member.
     */
    @PUT("api/v1/communities/{communityId}/members/{userId}/role")
    suspend fun setCommunityRole(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
        @Body body: SetCommunityRoleRequest,
    ): ApiEnvelope<Community>

    /**
     * addCommunityMember and kickCommunityMember share a path, PUT and DELETE. Both yield only a
     * status.
     */
    @PUT("api/v1/communities/{communityId}/members/{userId}")
    suspend fun addCommunityMember(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * The DELETE twin of addCommunityMember.
     */
    @DELETE("api/v1/communities/{communityId}/members/{userId}")
    suspend fun kickCommunityMember(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Banning is a PUT with a BanCommunityMemberRequest body on the ban sub-path. The unban below
     * uses the same path with DELETE.
     */
    @PUT("api/v1/communities/{communityId}/members/{userId}/ban")
    suspend fun banCommunityMember(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
        @Body body: BanCommunityMemberRequest,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/communities/{communityId}/members/{userId}/ban", hasBody = false)
    suspend fun unbanCommunityMember(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * A PUT with MuteCommunityMemberRequest. No unmute route appears in this interface.
     */
    @PUT("api/v1/communities/{communityId}/members/{userId}/mute")
    suspend fun muteCommunityMember(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
        @Body body: MuteCommunityMemberRequest,
    ): Response<Unit>

    /**
     * Decodes CommunityRolesResponse, the same type reorderCommunityRoles returns.
     */
    @GET("api/v1/communities/{communityId}/roles")
    suspend fun communityRoles(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<CommunityRolesResponse>

    /**
     * Uses the same CommunityRoleRequest body as updateCommunityRole. It returns the created
     * CommunityRole.
     */
    @POST("api/v1/communities/{communityId}/roles")
    suspend fun createCommunityRole(
        @Path("communityId") communityId: Long,
        @Body body: CommunityRoleRequest,
    ): ApiEnvelope<CommunityRole>

    /**
     * roleId is a Long, so the literal order path used by reorderCommunityRoles is always a
     * separate URL from this one on the client side.
     */
    @PUT("api/v1/communities/{communityId}/roles/{roleId}")
    suspend fun updateCommunityRole(
        @Path("communityId") communityId: Long,
        @Path("roleId") roleId: Long,
        @Body body: CommunityRoleRequest,
    ): ApiEnvelope<CommunityRole>

    /**
     * Deletes one role by numeric ID and returns a status.
     */
    @DELETE("api/v1/communities/{communityId}/roles/{roleId}")
    suspend fun deleteCommunityRole(
        @Path("communityId") communityId: Long,
        @Path("roleId") roleId: Long,
    ): Response<Unit>

    /**
     * Sends the new order in a ReorderCommunityRolesRequest. It returns the full
     * CommunityRolesResponse, so the caller can replace its list.
     */
    @PUT("api/v1/communities/{communityId}/roles/order")
    suspend fun reorderCommunityRoles(
        @Path("communityId") communityId: Long,
        @Body body: ReorderCommunityRolesRequest,
    ): ApiEnvelope<CommunityRolesResponse>

    /**
     * Assigns a custom role through its own sub-path and body type, separate from
     * setCommunityRole.
     */
    @PUT("api/v1/communities/{communityId}/members/{userId}/custom-role")
    suspend fun setCommunityCustomRole(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
        @Body body: SetCommunityCustomRoleRequest,
    ): Response<Unit>

    /**
     * Lists invites as CommunityInvite items. Their inviteId values feed the update, delete and
     * uses routes.
     */
    @GET("api/v1/communities/{communityId}/invites")
    suspend fun communityInvites(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityInvite>>

    /**
     * Returns the created CommunityInvite.
     */
    @POST("api/v1/communities/{communityId}/invites")
    suspend fun createCommunityInvite(
        @Path("communityId") communityId: Long,
        @Body body: CreateCommunityInviteRequest,
    ): ApiEnvelope<CommunityInvite>

    /**
     * A PATCH with UpdateCommunityInviteRequest. It returns the changed invite.
     */
    @PATCH("api/v1/communities/{communityId}/invites/{inviteId}")
    suspend fun updateCommunityInvite(
        @Path("communityId") communityId: Long,
        @Path("inviteId") inviteId: Long,
        @Body body: UpdateCommunityInviteRequest,
    ): ApiEnvelope<CommunityInvite>

    /**
     * Deletes by numeric inviteId and returns a status.
     */
    @DELETE("api/v1/communities/{communityId}/invites/{inviteId}")
    suspend fun deleteCommunityInvite(
        @Path("communityId") communityId: Long,
        @Path("inviteId") inviteId: Long,
    ): Response<Unit>

    /**
     * Decodes CommunityInviteUse items for one invite.
     */
    @GET("api/v1/communities/{communityId}/invites/{inviteId}/uses")
    suspend fun communityInviteUses(
        @Path("communityId") communityId: Long,
        @Path("inviteId") inviteId: Long,
    ): ApiEnvelope<List<CommunityInviteUse>>

    /**
     * Addressed by invite code string, not by community ID. The code is percent-encoded into its
     * path segment.
     */
    @GET("api/v1/community-invites/{code}")
    suspend fun communityInvitePreview(
        @Path("code") code: String,
    ): ApiEnvelope<CommunityInvitePreview>

    /**
     * Accepting returns the joined Community, not just a status.
     */
    @POST("api/v1/community-invites/{code}/accept")
    suspend fun acceptCommunityInvite(
        @Path("code") code: String,
    ): ApiEnvelope<Community>

    /**
     * requestCommunityJoin and cancelCommunityJoinRequest use POST and DELETE on one path. The
     * list lives under a literal list segment.
     */
    @POST("api/v1/communities/{communityId}/join-requests")
    suspend fun requestCommunityJoin(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<Community>

    /**
     * The DELETE twin of requestCommunityJoin. It returns only a status.
     */
    @DELETE("api/v1/communities/{communityId}/join-requests")
    suspend fun cancelCommunityJoinRequest(
        @Path("communityId") communityId: Long,
    ): Response<Unit>

    /**
     * Listing sits under join-requests/list, so it does not clash with the join-requests path the
     * two calls above use.
     */
    @GET("api/v1/communities/{communityId}/join-requests/list")
    suspend fun communityJoinRequests(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityJoinRequest>>

    /**
     * PUT with a DecideCommunityJoinRequest body, addressed by the requester's userId.
     */
    @PUT("api/v1/communities/{communityId}/join-requests/{userId}")
    suspend fun decideCommunityJoinRequest(
        @Path("communityId") communityId: Long,
        @Path("userId") userId: String,
        @Body body: DecideCommunityJoinRequest,
    ): Response<Unit>

    // --- Hívások (1:1 DM-hívás) ---
    @POST("api/v1/calls")
    suspend fun startCall(
        @Body body: StartCallRequest,
    ): Response<ApiEnvelope<CallResponse>>

    /** Lapozható hívásnapló. */
    @GET("api/v1/calls/history")
    suspend fun callHistory(
        @Query("beforeId") beforeId: Long? = null,
    ): Response<ApiEnvelope<List<CallHistoryItem>>>

    /** Folyamatban lévő hívás. */
    @GET("api/v1/calls/current")
    suspend fun currentCall(): Response<ApiEnvelope<CurrentCallResponse>>

    /**
     * The call routes are wrapped in Response, so signalling failures come back as status codes.
     * callId is a Long written into the path.
     */
    @POST("api/v1/calls/{callId}/accept")
    suspend fun acceptCall(
        @Path("callId") callId: Long,
        @Body body: AnswerCallRequest,
    ): Response<ApiEnvelope<CallResponse>>

    /**
     * declineCall and endCall take only the path ID and send an empty POST body.
     */
    @POST("api/v1/calls/{callId}/decline")
    suspend fun declineCall(@Path("callId") callId: Long): Response<Unit>

    /**
     * Same shape as declineCall on the end segment.
     */
    @POST("api/v1/calls/{callId}/end")
    suspend fun endCall(@Path("callId") callId: Long): Response<Unit>

    /**
     * Decodes CallIceResponse. The envelope is wrapped in Response, so a missing call shows as a
     * status, not an exception.
     */
    @GET("api/v1/calls/{callId}/ice")
    suspend fun callIce(@Path("callId") callId: Long): Response<ApiEnvelope<CallIceResponse>>

    /**
     * Carries a CallSignalRequest body and returns only a status.
     */
    @POST("api/v1/calls/{callId}/signal")
    suspend fun callSignal(
        @Path("callId") callId: Long,
        @Body body: CallSignalRequest,
    ): Response<Unit>

    /**
     * Sends CallBeatRequest and decodes CallBeatResponse. Each beat is one request, and repetition
     * is the caller's job.
     */
    @POST("api/v1/calls/{callId}/beat")
    suspend fun callBeat(
        @Path("callId") callId: Long,
        @Body body: CallBeatRequest,
    ): Response<ApiEnvelope<CallBeatResponse>>

    // --- Közösségi hang-csatornák ---
    @GET("api/v1/communities/{communityId}/voice")
    suspend fun voiceChannels(
        @Path("communityId") communityId: Long,
    ): Response<ApiEnvelope<VoiceChannelsResponse>>

    /**
     * Shares the voice path with voiceChannels. POST creates a channel and returns its
     * VoiceChannelDto.
     */
    @POST("api/v1/communities/{communityId}/voice")
    suspend fun createVoiceChannel(
        @Path("communityId") communityId: Long,
        @Body body: VoiceChannelRequest,
    ): Response<ApiEnvelope<VoiceChannelDto>>

    /**
     * A PATCH with the same VoiceChannelRequest body used for creation. It returns only a status,
     * so the caller reloads the channels.
     */
    @PATCH("api/v1/communities/{communityId}/voice/{channelId}")
    suspend fun updateVoiceChannel(
        @Path("communityId") communityId: Long,
        @Path("channelId") channelId: Long,
        @Body body: VoiceChannelRequest,
    ): Response<Unit>

    /**
     * Deletes one channel by its Long ID.
     */
    @DELETE("api/v1/communities/{communityId}/voice/{channelId}")
    suspend fun deleteVoiceChannel(
        @Path("communityId") communityId: Long,
        @Path("channelId") channelId: Long,
    ): Response<Unit>

    /**
     * Sends VoiceJoinRequest and decodes VoiceJoinResponse inside Response.
     */
    @POST("api/v1/communities/{communityId}/voice/{channelId}/join")
    suspend fun joinVoiceChannel(
        @Path("communityId") communityId: Long,
        @Path("channelId") channelId: Long,
        @Body body: VoiceJoinRequest,
    ): Response<ApiEnvelope<VoiceJoinResponse>>

    /**
     * Three path IDs plus a VoiceMuteRequest body. The userId is the only string segment.
     */
    @POST("api/v1/communities/{communityId}/voice/{channelId}/members/{userId}/mute")
    suspend fun serverMuteVoice(
        @Path("communityId") communityId: Long,
        @Path("channelId") channelId: Long,
        @Path("userId") userId: String,
        @Body body: VoiceMuteRequest,
    ): Response<Unit>

    /**
     * Disconnects a member with DELETE on the member path. No body is sent.
     */
    @DELETE("api/v1/communities/{communityId}/voice/{channelId}/members/{userId}")
    suspend fun disconnectVoiceMember(
        @Path("communityId") communityId: Long,
        @Path("channelId") channelId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Decodes VoiceBansResponse. Its ban IDs pair with unbanFromVoice.
     */
    @GET("api/v1/communities/{communityId}/voice/bans")
    suspend fun voiceBans(
        @Path("communityId") communityId: Long,
    ): Response<ApiEnvelope<VoiceBansResponse>>

    /**
     * Bans are created by POST with a VoiceBanRequest body. They are removed by banId, not userId.
     */
    @POST("api/v1/communities/{communityId}/voice/bans")
    suspend fun banFromVoice(
        @Path("communityId") communityId: Long,
        @Body body: VoiceBanRequest,
    ): Response<Unit>

    /**
     * Uses the numeric banId from voiceBans, not a user ID.
     */
    @DELETE("api/v1/communities/{communityId}/voice/bans/{banId}")
    suspend fun unbanFromVoice(
        @Path("communityId") communityId: Long,
        @Path("banId") banId: Long,
    ): Response<Unit>

    /**
     * leaveVoice, voiceHeartbeat and voiceState share the VoiceSessionRequest body type. Only the
     * heartbeat decodes a payload.
     */
    @POST("api/v1/voice/leave")
    suspend fun leaveVoice(
        @Body body: VoiceSessionRequest,
    ): Response<Unit>

    /**
     * Returns VoiceHeartbeatResponse inside Response. Repeating it on a timer is left to the
     * caller.
     */
    @POST("api/v1/voice/heartbeat")
    suspend fun voiceHeartbeat(
        @Body body: VoiceSessionRequest,
    ): Response<ApiEnvelope<VoiceHeartbeatResponse>>

    /**
     * Posts the session body and expects only a status.
     */
    @POST("api/v1/voice/state")
    suspend fun voiceState(
        @Body body: VoiceSessionRequest,
    ): Response<Unit>

    // Mikrofon közzététele: SDP offer a body-ban, a válasz az SDP answer.
    @POST("api/v1/voice/sessions/{sessionKey}/publish")
    suspend fun publishVoice(
        @Path("sessionKey") sessionKey: String,
        @Body offer: RequestBody,
    ): Response<ResponseBody>

    /**
     * Takes a raw RequestBody and returns a raw ResponseBody, so the SDP text bypasses the JSON
     * converter. The caller sets the media type when building the body. It must read the
     * ResponseBody once and close it to release the connection.
     */
    @POST("api/v1/voice/sessions/{sessionKey}/screen")
    suspend fun shareVoiceScreen(
        @Path("sessionKey") sessionKey: String,
        @Body offer: RequestBody,
    ): Response<ResponseBody>

    /**
     * Ends screen sharing for the session by DELETE. No body is sent.
     */
    @DELETE("api/v1/voice/sessions/{sessionKey}/screen")
    suspend fun stopVoiceScreen(
        @Path("sessionKey") sessionKey: String,
    ): Response<Unit>

    /**
     * Adds a targetKey segment naming whose screen to watch. Otherwise it uses the same raw offer
     * and answer bodies as publishVoice.
     */
    @POST("api/v1/voice/sessions/{sessionKey}/watch/{targetKey}")
    suspend fun watchVoiceScreen(
        @Path("sessionKey") sessionKey: String,
        @Path("targetKey") targetKey: String,
        @Body offer: RequestBody,
    ): Response<ResponseBody>

    /**
     * The audio counterpart of watchVoiceScreen, on the listen segment with the same raw body
     * types.
     */
    @POST("api/v1/voice/sessions/{sessionKey}/listen/{targetKey}")
    suspend fun listenVoice(
        @Path("sessionKey") sessionKey: String,
        @Path("targetKey") targetKey: String,
        @Body offer: RequestBody,
    ): Response<ResponseBody>

    /**
     * Decodes CommunityTopicsResponse, the type reorderCommunityTopics also returns.
     */
    @GET("api/v1/communities/{communityId}/topics")
    suspend fun communityTopics(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<CommunityTopicsResponse>

    /**
     * Shares CommunityTopicRequest with updateCommunityTopic and returns the created
     * CommunityTopic.
     */
    @POST("api/v1/communities/{communityId}/topics")
    suspend fun createCommunityTopic(
        @Path("communityId") communityId: Long,
        @Body body: CommunityTopicRequest,
    ): ApiEnvelope<CommunityTopic>

    /**
     * topicId is a Long, so it cannot be confused with the literal order path below.
     */
    @PUT("api/v1/communities/{communityId}/topics/{topicId}")
    suspend fun updateCommunityTopic(
        @Path("communityId") communityId: Long,
        @Path("topicId") topicId: Long,
        @Body body: CommunityTopicRequest,
    ): ApiEnvelope<CommunityTopic>

    /**
     * Deletes a topic by numeric ID and returns a status.
     */
    @DELETE("api/v1/communities/{communityId}/topics/{topicId}")
    suspend fun deleteCommunityTopic(
        @Path("communityId") communityId: Long,
        @Path("topicId") topicId: Long,
    ): Response<Unit>

    /**
     * Sends the order in ReorderCommunityTopicsRequest and returns the whole topic set.
     */
    @PUT("api/v1/communities/{communityId}/topics/order")
    suspend fun reorderCommunityTopics(
        @Path("communityId") communityId: Long,
        @Body body: ReorderCommunityTopicsRequest,
    ): ApiEnvelope<CommunityTopicsResponse>

    /**
     * A null beforeId is omitted, so the first page is api/v1/communities/{id}/posts with no
     * query.
     */
    @GET("api/v1/communities/{communityId}/posts")
    suspend fun communityChannel(
        @Path("communityId") communityId: Long,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<CommunityChannelPage>

    /**
     * Removes one channel post by ID, and only the status comes back.
     */
    @DELETE("api/v1/communities/{communityId}/posts/{postId}")
    suspend fun deleteCommunityChannelPost(
        @Path("communityId") communityId: Long,
        @Path("postId") postId: Long,
    ): Response<Unit>

    // Automatikus moderáció (beállítás)
    @GET("api/v1/communities/{communityId}/automod")
    suspend fun communityAutomod(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<CommunityAutomod>

    /**
     * The same CommunityAutomod type is both the body and the decoded reply. A caller can edit a
     * fetched object and send it back unchanged in shape.
     */
    @PUT("api/v1/communities/{communityId}/automod")
    suspend fun setCommunityAutomod(
        @Path("communityId") communityId: Long,
        @Body body: CommunityAutomod,
    ): ApiEnvelope<CommunityAutomod>

    // Automod napló
    @GET("api/v1/communities/{communityId}/automod/log")
    suspend fun communityAutomodLog(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityAutomodLogEntry>>

    // Események
    @GET("api/v1/communities/{communityId}/events")
    suspend fun communityEvents(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<CommunityEventsResponse>

    /**
     * CommunityEventRequest is shared with updateCommunityEvent. Both return the saved
     * CommunityEvent.
     */
    @POST("api/v1/communities/{communityId}/events")
    suspend fun createCommunityEvent(
        @Path("communityId") communityId: Long,
        @Body body: CommunityEventRequest,
    ): ApiEnvelope<CommunityEvent>

    /**
     * A PUT on one event. The reply replaces the caller's copy.
     */
    @PUT("api/v1/communities/{communityId}/events/{eventId}")
    suspend fun updateCommunityEvent(
        @Path("communityId") communityId: Long,
        @Path("eventId") eventId: Long,
        @Body body: CommunityEventRequest,
    ): ApiEnvelope<CommunityEvent>

    /**
     * Deletes one event by ID, and the result is a status only.
     */
    @DELETE("api/v1/communities/{communityId}/events/{eventId}")
    suspend fun deleteCommunityEvent(
        @Path("communityId") communityId: Long,
        @Path("eventId") eventId: Long,
    ): Response<Unit>

    /**
     * Sends SetEventGoingRequest and returns the updated CommunityEvent rather than a flag.
     */
    @PUT("api/v1/communities/{communityId}/events/{eventId}/going")
    suspend fun setCommunityEventGoing(
        @Path("communityId") communityId: Long,
        @Path("eventId") eventId: Long,
        @Body body: SetEventGoingRequest,
    ): ApiEnvelope<CommunityEvent>

    /**
     * A GET on the same going path that setCommunityEventGoing writes. It lists CommunityEventGoer
     * items.
     */
    @GET("api/v1/communities/{communityId}/events/{eventId}/going")
    suspend fun communityEventGoers(
        @Path("communityId") communityId: Long,
        @Path("eventId") eventId: Long,
    ): ApiEnvelope<List<CommunityEventGoer>>

    // A bejelentkezett tag saját közösségi eseményei.
    @GET("api/v1/me/community-events")
    suspend fun myCommunityEvents(): ApiEnvelope<List<CommunityEvent>>

    /**
     * A null topicId and beforeId both drop out. communityMessages(7, topicId = 3) builds
     * api/v1/communities/7/messages?limit=30&topicId=3.
     */
    @GET("api/v1/communities/{communityId}/messages")
    suspend fun communityMessages(
        @Path("communityId") communityId: Long,
        @Query("beforeId") beforeId: Long? = null,
        @Query("limit") limit: Int = 30,
        @Query("topicId") topicId: Long? = null,
    ): ApiEnvelope<CommunityThread>

    /**
     * Returns the stored CommunityMessage with its server-assigned ID.
     */
    @POST("api/v1/communities/{communityId}/messages")
    suspend fun sendCommunityMessage(
        @Path("communityId") communityId: Long,
        @Body body: SendCommunityMessageRequest,
    ): ApiEnvelope<CommunityMessage>

    /**
     * Decodes CommunityMessagesResponse rather than a single message.
     */
    @POST("api/v1/communities/{communityId}/messages/forward")
    suspend fun forwardCommunityMessages(
        @Path("communityId") communityId: Long,
        @Body body: ForwardCommunityMessagesRequest,
    ): ApiEnvelope<CommunityMessagesResponse>

    /**
     * Batch deletion by POST with a body. deleteCommunityMessage below removes one message by
     * DELETE.
     */
    @POST("api/v1/communities/{communityId}/messages/delete")
    suspend fun deleteCommunityMessages(
        @Path("communityId") communityId: Long,
        @Body body: DeleteCommunityMessagesRequest,
    ): Response<Unit>

    /**
     * Single-message delete with the ID in the path and no body.
     */
    @DELETE("api/v1/communities/{communityId}/messages/{messageId}")
    suspend fun deleteCommunityMessage(
        @Path("communityId") communityId: Long,
        @Path("messageId") messageId: Long,
    ): Response<Unit>

    /**
     * A PUT with SetCommunityReactionRequest. It returns the updated CommunityMessage.
     */
    @PUT("api/v1/communities/{communityId}/messages/{messageId}/reaction")
    suspend fun reactCommunityMessage(
        @Path("communityId") communityId: Long,
        @Path("messageId") messageId: Long,
        @Body body: SetCommunityReactionRequest,
    ): ApiEnvelope<CommunityMessage>

    /**
     * Decodes CommunityMessageReadersResponse for one message.
     */
    @GET("api/v1/communities/{communityId}/messages/{messageId}/readers")
    suspend fun communityMessageReaders(
        @Path("communityId") communityId: Long,
        @Path("messageId") messageId: Long,
    ): ApiEnvelope<CommunityMessageReadersResponse>

    @PUT("api/v1/communities/{communityId}/messages/{messageId}/pin")
    suspend fun pinCommunityMessage(
        @Path("communityId") communityId: Long,
        @Path("messageId") messageId: Long,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/communities/{communityId}/messages/{messageId}/pin", hasBody = false)
    suspend fun unpinCommunityMessage(
        @Path("communityId") communityId: Long,
        @Path("messageId") messageId: Long,
    ): Response<Unit>

    /**
     * Every friend call below returns FriendState, so the caller can replace its relation state
     * with each reply.
     */
    @GET("api/v1/users/{userId}/friend")
    suspend fun friendState(
        @Path("userId") userId: String,
    ): ApiEnvelope<FriendState>

    /**
     * POST creates the request. cancelFriendRequest is the DELETE on the same path.
     */
    @POST("api/v1/users/{userId}/friend-request")
    suspend fun requestFriend(
        @Path("userId") userId: String,
    ): ApiEnvelope<FriendState>

    /**
     * The DELETE twin of requestFriend. It returns the resulting FriendState.
     */
    @DELETE("api/v1/users/{userId}/friend-request")
    suspend fun cancelFriendRequest(
        @Path("userId") userId: String,
    ): ApiEnvelope<FriendState>

    /**
     * Addressed by a Long requestId, not by a user ID. The FriendRequestResponse body carries the
     * answer.
     */
    @POST("api/v1/friend-requests/{requestId}/respond")
    suspend fun respondFriendRequest(
        @Path("requestId") requestId: Long,
        @Body body: FriendRequestResponse,
    ): ApiEnvelope<FriendState>

    /**
     * DELETE on the friend path that friendState reads.
     */
    @DELETE("api/v1/users/{userId}/friend")
    suspend fun removeFriend(
        @Path("userId") userId: String,
    ): ApiEnvelope<FriendState>

    /**
     * Sends GiftRequest and decodes GiftResult.
     */
    @POST("api/v1/users/{userId}/gift")
    suspend fun sendGift(
        @Path("userId") userId: String,
        @Body body: GiftRequest,
    ): ApiEnvelope<GiftResult>

    /**
     * Both filters are non-null with defaults, so they are always appended to the query.
     */
    @GET("api/v1/moderation/reports")
    suspend fun moderationReports(
        @Query("status") status: String = "",
        @Query("type") type: String = "",
    ): ApiEnvelope<List<ModerationReport>>

    /**
     * Updates several reports in one POST. Only a status comes back.
     */
    @POST("api/v1/moderation/reports/bulk-status")
    suspend fun bulkReviewModerationReports(
        @Body body: BulkReviewReportsRequest,
    ): Response<Unit>

    /**
     * A PATCH on one report with ReviewReportRequest.
     */
    @PATCH("api/v1/moderation/reports/{reportId}")
    suspend fun reviewModerationReport(
        @Path("reportId") reportId: Long,
        @Body body: ReviewReportRequest,
    ): Response<Unit>

    /**
     * Bans the report's target using the same BanUserRequest body that banModerationUser takes.
     */
    @POST("api/v1/moderation/reports/{reportId}/ban")
    suspend fun banModerationReportTarget(
        @Path("reportId") reportId: Long,
        @Body body: BanUserRequest,
    ): Response<Unit>

    /**
     * Returns ModerationPunishment items with no filters. activePunishments below is a separate
     * route with a kind filter.
     */
    @GET("api/v1/moderation/punishments")
    suspend fun moderationPunishments(): ApiEnvelope<List<ModerationPunishment>>

    /**
     * POST with BanUserRequest on the user ban path. unbanModerationUser is the DELETE on the same
     * path.
     */
    @POST("api/v1/moderation/users/{userId}/ban")
    suspend fun banModerationUser(
        @Path("userId") userId: String,
        @Body body: BanUserRequest,
    ): Response<Unit>

    /**
     * A bodiless DELETE that returns only a status.
     */
    @DELETE("api/v1/moderation/users/{userId}/ban")
    suspend fun unbanModerationUser(
        @Path("userId") userId: String,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/moderation/targets/{targetType}/{targetId}", hasBody = true)
    suspend fun deleteModerationTarget(
        @Path("targetType") targetType: String,
        @Path("targetId") targetId: String,
        @Body body: DeleteTargetRequest,
    ): Response<Unit>

    /**
     * The name is percent-encoded, so characters such as / or a space stay inside one path
     * segment.
     */
    @DELETE("api/v1/moderation/hashtags/{name}")
    suspend fun deleteModerationHashtag(
        @Path("name") name: String,
    ): Response<Unit>

    /**
     * The stream-ban, world-ban and freeze routes all take a RestrictionRequest body on POST, with
     * a bodiless DELETE on the same path to lift them.
     */
    @POST("api/v1/moderation/users/{userId}/stream-ban")
    suspend fun banModerationUserStream(
        @Path("userId") userId: String,
        @Body body: RestrictionRequest,
    ): Response<Unit>

    /**
     * Lifts the stream ban and returns a status.
     */
    @DELETE("api/v1/moderation/users/{userId}/stream-ban")
    suspend fun unbanModerationUserStream(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Same shape as banModerationUserStream on the world-ban path.
     */
    @POST("api/v1/moderation/users/{userId}/world-ban")
    suspend fun banModerationUserWorld(
        @Path("userId") userId: String,
        @Body body: RestrictionRequest,
    ): Response<Unit>

    /**
     * Lifts the world ban.
     */
    @DELETE("api/v1/moderation/users/{userId}/world-ban")
    suspend fun unbanModerationUserWorld(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Shares WipeProfileRequest with clearModerationUserDecoration.
     */
    @POST("api/v1/moderation/users/{userId}/wipe-profile")
    suspend fun wipeModerationUserProfile(
        @Path("userId") userId: String,
        @Body body: WipeProfileRequest,
    ): Response<Unit>

    /**
     * The default status is non-null, so it is always appended to the query.
     */
    @GET("api/v1/moderation/appeals")
    suspend fun moderationAppeals(
        @Query("status") status: String = "",
    ): ApiEnvelope<List<ModerationAppeal>>
    /**
     * Reads the caller's own FreezeStatus through the shared domain model.
     */
    @GET("api/v1/me/freeze")
    suspend fun myFreeze(): ApiEnvelope<FreezeStatus>

    /**
     * Sends a FreezeAppealRequest and returns only a status.
     */
    @POST("api/v1/me/freeze/appeal")
    suspend fun appealFreeze(
        @Body body: FreezeAppealRequest,
    ): Response<Unit>

    /**
     * Uses the shared RestrictionRequest body. unfreezeModerationUser is the DELETE on the same
     * path.
     */
    @POST("api/v1/moderation/users/{userId}/freeze")
    suspend fun freezeModerationUser(
        @Path("userId") userId: String,
        @Body body: RestrictionRequest,
    ): Response<Unit>

    /**
     * Bodiless DELETE that lifts the freeze.
     */
    @DELETE("api/v1/moderation/users/{userId}/freeze")
    suspend fun unfreezeModerationUser(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Reuses WipeProfileRequest as its body on a separate clear-decoration path.
     */
    @POST("api/v1/moderation/users/{userId}/clear-decoration")
    suspend fun clearModerationUserDecoration(
        @Path("userId") userId: String,
        @Body body: WipeProfileRequest,
    ): Response<Unit>

    /**
     * Decodes a list of the TwinAccount domain model.
     */
    @GET("api/v1/moderation/users/{userId}/twins")
    suspend fun moderationTwins(
        @Path("userId") userId: String,
    ): ApiEnvelope<List<TwinAccount>>

    /**
     * The kind default is always sent. The list is decoded as ActivePunishment.
     */
    @GET("api/v1/moderation/punishments/active")
    suspend fun activePunishments(
        @Query("kind") kind: String = "",
    ): ApiEnvelope<List<ActivePunishment>>

    /**
     * Keyed by freezeId. decideModerationAppeal uses the same DecideAppealRequest body but is
     * keyed by banId.
     */
    @POST("api/v1/moderation/freezes/{freezeId}/appeal")
    suspend fun decideFreezeAppeal(
        @Path("freezeId") freezeId: Long,
        @Body body: DecideAppealRequest,
    ): Response<Unit>

    /**
     * exemptFrozenPost and ghostFrozenPost are PUT and DELETE on one freeze-exempt path. Neither
     * returns data.
     */
    @PUT("api/v1/moderation/posts/{postId}/freeze-exempt")
    suspend fun exemptFrozenPost(
        @Path("postId") postId: Long,
    ): Response<Unit>

    /**
     * The DELETE twin of exemptFrozenPost.
     */
    @DELETE("api/v1/moderation/posts/{postId}/freeze-exempt")
    suspend fun ghostFrozenPost(
        @Path("postId") postId: Long,
    ): Response<Unit>

    /**
     * Decodes the CommunityReport domain model list for one community.
     */
    @GET("api/v1/communities/{communityId}/reports")
    suspend fun communityReports(
        @Path("communityId") communityId: Long,
    ): ApiEnvelope<List<CommunityReport>>

    /**
     * A PATCH with CommunityReportReviewRequest that returns a status.
     */
    @PATCH("api/v1/communities/{communityId}/reports/{reportId}")
    suspend fun reviewCommunityReport(
        @Path("communityId") communityId: Long,
        @Path("reportId") reportId: Long,
        @Body body: CommunityReportReviewRequest,
    ): Response<Unit>

    /**
     * The numeric banId is taken from the path. The decision travels in DecideAppealRequest.
     */
    @POST("api/v1/moderation/appeals/{banId}/decide")
    suspend fun decideModerationAppeal(
        @Path("banId") banId: Long,
        @Body body: DecideAppealRequest,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/moderation/worlds/{roomId}", hasBody = true)
    suspend fun deleteModerationWorld(
        @Path("roomId") roomId: String,
        @Body body: DeleteWorldRequest,
    ): Response<Unit>

    /**
     * Uses the same DeleteWorldRequest body as deleteModerationWorld, addressed by serverId.
     */
    @HTTP(method = "DELETE", path = "api/v1/moderation/global-servers/{serverId}", hasBody = true)
    suspend fun deleteModerationGlobalServer(
        @Path("serverId") serverId: String,
        @Body body: DeleteWorldRequest,
    ): Response<Unit>

    /**
     * Returns an AnnouncementResponse for the sent announcement.
     */
    @POST("api/v1/moderation/announcements")
    suspend fun sendAnnouncement(
        @Body body: AnnouncementRequest,
    ): ApiEnvelope<AnnouncementResponse>

    /**
     * Decodes CurrentAnnouncementResponse. Its announcement ID is what dismissAnnouncement expects
     * as a Long.
     */
    @GET("api/v1/announcements/current")
    suspend fun currentAnnouncement(): ApiEnvelope<CurrentAnnouncementResponse>

    /**
     * An empty POST with the ID in the path, returning a status.
     */
    @POST("api/v1/announcements/{announcementId}/dismiss")
    suspend fun dismissAnnouncement(
        @Path("announcementId") announcementId: Long,
    ): Response<Unit>

    /**
     * A PATCH with UsernameChangeRequest, decoding UsernameChangeResponse.
     */
    @PATCH("api/v1/moderation/users/{userId}/username")
    suspend fun setUserUsername(
        @Path("userId") userId: String,
        @Body body: UsernameChangeRequest,
    ): ApiEnvelope<UsernameChangeResponse>

    /**
     * The username is percent-encoded into the path.
     */
    @GET("api/v1/moderation/usernames/{username}")
    suspend fun lookupUsername(
        @Path("username") username: String,
    ): ApiEnvelope<UsernameLookupResponse>

    /**
     * Returns BannedUsernameDto items. banUsername and unbanUsername change that list.
     */
    @GET("api/v1/moderation/banned-usernames")
    suspend fun bannedUsernames(): ApiEnvelope<List<BannedUsernameDto>>

    /**
     * POST with BannedUsernameRequest that returns only a status.
     */
    @POST("api/v1/moderation/banned-usernames")
    suspend fun banUsername(@Body body: BannedUsernameRequest): Response<Unit>

    /**
     * Removes by the username string in the path, not by an ID.
     */
    @DELETE("api/v1/moderation/banned-usernames/{username}")
    suspend fun unbanUsername(@Path("username") username: String): Response<Unit>

    /**
     * Unblocking is a DELETE with the user in the path. blockStreamViewer below instead sends the
     * user inside a body.
     */
    @DELETE("api/v1/streams/{streamId}/moderation/block/{userId}")
    suspend fun unblockStreamViewer(
        @Path("streamId") streamId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Returns UserSuggestion items, each of which pairs with removeMyStreamBlock.
     */
    @GET("api/v1/me/stream-blocks")
    suspend fun myStreamBlocks(): ApiEnvelope<List<UserSuggestion>>

    /**
     * A bodiless DELETE on the caller's own block list.
     */
    @DELETE("api/v1/me/stream-blocks/{userId}")
    suspend fun removeMyStreamBlock(
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Muting sends MuteChatRequest by POST. Unmuting is a DELETE naming the user in the path.
     */
    @POST("api/v1/streams/{streamId}/moderation/mute")
    suspend fun muteStreamChat(
        @Path("streamId") streamId: Long,
        @Body body: MuteChatRequest,
    ): Response<Unit>

    /**
     * The path counterpart of muteStreamChat.
     */
    @DELETE("api/v1/streams/{streamId}/moderation/mute/{userId}")
    suspend fun unmuteStreamChat(
        @Path("streamId") streamId: Long,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Hides one chat line through a POST body, HideChatLineRequest, rather than a path ID.
     */
    @POST("api/v1/streams/{streamId}/chat/hide")
    suspend fun hideStreamChatLine(
        @Path("streamId") streamId: Long,
        @Body body: HideChatLineRequest,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/streams/{streamId}/moderation/chat/{userId}", hasBody = true)
    suspend fun deleteStreamChatByUser(
        @Path("streamId") streamId: Long,
        @Path("userId") userId: String,
        @Body body: DeleteChatByUserRequest,
    ): ApiEnvelope<DeletedCountResponse>

    /**
     * kickStreamViewer and blockStreamViewer share the StreamUserActionRequest body type.
     */
    @POST("api/v1/streams/{streamId}/moderation/kick")
    suspend fun kickStreamViewer(
        @Path("streamId") streamId: Long,
        @Body body: StreamUserActionRequest,
    ): Response<Unit>

    /**
     * POST with the user in the body. unblockStreamViewer removes the block by DELETE.
     */
    @POST("api/v1/streams/{streamId}/moderation/block")
    suspend fun blockStreamViewer(
        @Path("streamId") streamId: Long,
        @Body body: StreamUserActionRequest,
    ): Response<Unit>

    /**
     * The defaults give api/v1/feed?limit=20. feed(beforeId = 512) gives ?limit=20&beforeId=512.
     */
    @GET("api/v1/feed")
    suspend fun feed(
        @Query("limit") limit: Int = 20,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<List<Post>>

    /**
     * Fetches one Post by numeric ID. A non-2xx status throws.
     */
    @GET("api/v1/posts/{postId}")
    suspend fun post(
        @Path("postId") postId: Long,
    ): ApiEnvelope<Post>

    /**
     * Decodes PostViewCountResponse, so the caller gets a count rather than the full post.
     */
    @POST("api/v1/posts/{postId}/view")
    suspend fun recordPostView(
        @Path("postId") postId: Long,
    ): ApiEnvelope<PostViewCountResponse>

    /** A bejegyzést megtekintő felhasználók. */
    @GET("api/v1/posts/{postId}/viewers")
    suspend fun postViewers(
        @Path("postId") postId: Long,
    ): ApiEnvelope<List<PostViewer>>

    /**
     * Returns the created Post, including server-assigned fields.
     */
    @POST("api/v1/posts")
    suspend fun createPost(
        @Body body: CreatePostRequest,
    ): ApiEnvelope<Post>

    // Bejegyzés szerkesztése.
    @PATCH("api/v1/posts/{postId}")
    suspend fun updatePost(
        @Path("postId") postId: Long,
        @Body body: UpdatePostRequest,
    ): ApiEnvelope<Post>

    /**
     * A bodiless DELETE that returns only a status.
     */
    @DELETE("api/v1/posts/{postId}")
    suspend fun deletePost(
        @Path("postId") postId: Long,
    ): Response<Unit>

    /**
     * likePost and unlikePost are PUT and DELETE on one path. Neither returns the new like count.
     */
    @PUT("api/v1/posts/{postId}/like")
    suspend fun likePost(
        @Path("postId") postId: Long,
    ): Response<Unit>

    /**
     * The DELETE twin of likePost.
     */
    @DELETE("api/v1/posts/{postId}/like")
    suspend fun unlikePost(
        @Path("postId") postId: Long,
    ): Response<Unit>

    /**
     * Pinning and unpinning both return the updated Post.
     */
    @PUT("api/v1/posts/{postId}/pin")
    suspend fun pinPost(
        @Path("postId") postId: Long,
    ): ApiEnvelope<Post>

    /**
     * The DELETE twin of pinPost, returning the Post after unpinning.
     */
    @DELETE("api/v1/posts/{postId}/pin")
    suspend fun unpinPost(
        @Path("postId") postId: Long,
    ): ApiEnvelope<Post>

    /**
     * Voting returns the whole updated Post, so poll tallies come from the reply.
     */
    @POST("api/v1/posts/{postId}/poll/vote")
    suspend fun votePoll(
        @Path("postId") postId: Long,
        @Body body: PollVoteRequest,
    ): ApiEnvelope<Post>

    /**
     * A bodiless DELETE that also returns the updated Post.
     */
    @DELETE("api/v1/posts/{postId}/poll/vote")
    suspend fun cancelPollVote(
        @Path("postId") postId: Long,
    ): ApiEnvelope<Post>

    /**
     * Returns StickerPackDto items with no parameters.
     */
    @GET("api/v1/stickers")
    suspend fun stickerPacks(): ApiEnvelope<List<StickerPackDto>>

    /**
     * The gift is returned as a DirectMessage, so it can be appended to the conversation like any
     * other message.
     */
    @POST("api/v1/direct-chats/{userId}/gifts")
    suspend fun sendDirectGift(
        @Path("userId") userId: String,
        @Body body: SendDirectGiftRequest,
    ): ApiEnvelope<DirectMessage>

    /**
     * Lists a user's gifts as the UserGift domain model.
     */
    @GET("api/v1/users/{userId}/gifts")
    suspend fun userGifts(
        @Path("userId") userId: String,
    ): ApiEnvelope<List<UserGift>>

    /**
     * An empty POST that decodes GiftSaleResult.
     */
    @POST("api/v1/gifts/{giftId}/sell")
    suspend fun sellGift(
        @Path("giftId") giftId: Long,
    ): ApiEnvelope<GiftSaleResult>

    /**
     * The body is a Map that the converter writes as a JSON object, one key per entry. The caller
     * chooses the key name.
     */
    @PUT("api/v1/gifts/{giftId}/hidden")
    suspend fun setGiftHidden(
        @Path("giftId") giftId: Long,
        @Body body: Map<String, Boolean>,
    ): Response<Unit>

    @POST("api/v1/streams/{streamId}/pause")
    suspend fun pauseStream(
        @Path("streamId") streamId: Long,
        @Body body: Map<String, Boolean>,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Boolean>>

    /**
     * A PATCH with StreamControlRequest that returns the updated LiveStream.
     */
    @PATCH("api/v1/streams/{streamId}/control")
    suspend fun updateStreamControl(
        @Path("streamId") streamId: Long,
        @Body body: StreamControlRequest,
    ): ApiEnvelope<LiveStream>

    /**
     * Decodes GiftShopResponse with no parameters.
     */
    @GET("api/v1/stream-gifts/shop")
    suspend fun streamGiftShop(): ApiEnvelope<GiftShopResponse>

    /**
     * Shares the streams/{id}/gift path with giftStreamCoins. The two differ only in body type,
     * SendShopGiftRequest versus StreamGiftRequest.
     */
    @POST("api/v1/streams/{streamId}/gift")
    suspend fun sendShopGift(
        @Path("streamId") streamId: Long,
        @Body body: SendShopGiftRequest,
    ): ApiEnvelope<StreamGiftResponse>

    /**
     * Decodes StreamGiftsResponse for one stream.
     */
    @GET("api/v1/streams/{streamId}/gifts")
    suspend fun streamGifts(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<StreamGiftsResponse>

    /**
     * Reads the caller's gift inventory as GiftInventoryResponse.
     */
    @GET("api/v1/me/stream-gifts")
    suspend fun myGiftInventory(): ApiEnvelope<GiftInventoryResponse>

    /**
     * Sends GiftCashoutRequest and decodes GiftCashoutResponse.
     */
    @POST("api/v1/me/stream-gifts/cashout")
    suspend fun cashOutGifts(
        @Body body: GiftCashoutRequest,
    ): ApiEnvelope<GiftCashoutResponse>

    /**
     * page, perPage and lang are all required. For example, page=2, perPage=24, lang=en builds
     * ?page=2&perPage=24&lang=en.
     */
    @GET("api/v1/gifs/trending")
    suspend fun gifTrending(
        @Query("page") page: Int,
        @Query("perPage") perPage: Int,
        @Query("lang") lang: String,
    ): ApiEnvelope<GifPageDto>

    /**
     * Same paging parameters as gifTrending, with q first.
     */
    @GET("api/v1/gifs/search")
    suspend fun gifSearch(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("perPage") perPage: Int,
        @Query("lang") lang: String,
    ): ApiEnvelope<GifPageDto>

    /**
     * Only lang is sent. It returns GifCategoryDto items.
     */
    @GET("api/v1/gifs/categories")
    suspend fun gifCategories(
        @Query("lang") lang: String,
    ): ApiEnvelope<List<GifCategoryDto>>

    /**
     * POST with GifImportRequest that decodes GifImportResponse.
     */
    @POST("api/v1/gifs/import")
    suspend fun importGif(
        @Body body: GifImportRequest,
    ): ApiEnvelope<GifImportResponse>

    /**
     * Returns the stored PostComment.
     */
    @POST("api/v1/posts/{postId}/comments")
    suspend fun createComment(
        @Path("postId") postId: Long,
        @Body body: CreateCommentRequest,
    ): ApiEnvelope<PostComment>

    /**
     * Addressed by commentId alone, with no post ID in the path.
     */
    @DELETE("api/v1/comments/{commentId}")
    suspend fun deleteComment(
        @Path("commentId") commentId: Long,
    ): Response<Unit>

    /**
     * Needs both postId and commentId plus a PinCommentRequest body. It returns the updated
     * comment.
     */
    @PUT("api/v1/posts/{postId}/comments/{commentId}/pin")
    suspend fun pinComment(
        @Path("postId") postId: Long,
        @Path("commentId") commentId: Long,
        @Body body: PinCommentRequest,
    ): ApiEnvelope<PostComment>

    /**
     * reactComment and removeCommentReaction are PUT and DELETE on one path. Both return only a
     * status.
     */
    @PUT("api/v1/comments/{commentId}/reaction")
    suspend fun reactComment(
        @Path("commentId") commentId: Long,
        @Body body: ReactionRequest,
    ): Response<Unit>

    /**
     * The DELETE twin of reactComment.
     */
    @DELETE("api/v1/comments/{commentId}/reaction")
    suspend fun removeCommentReaction(
        @Path("commentId") commentId: Long,
    ): Response<Unit>

    /**
     * Kotlin evaluates the default System.currentTimeMillis() afresh on each call. Every request
     * therefore carries a different _ value, for example ?_=1700000000000&editions=bedrock,java.
     * That keeps an HTTP cache from answering with an earlier response.
     */
    @GET("api/v1/worlds")
    suspend fun minecraftWorlds(
        @Query("_") cacheBust: Long = System.currentTimeMillis(),
        @Query("editions") editions: String = "bedrock,java",
    ): ApiEnvelope<List<MinecraftWorldDto>>
    /**
     * Uses the same per-call timestamp in _ as minecraftWorlds, so repeated calls never produce an
     * identical URL.
     */
    @GET("api/v1/global-servers")
    suspend fun globalServers(@Query("_") cacheBust: Long = System.currentTimeMillis(),): ApiEnvelope<List<GlobalServerDto>>
    /**
     * The body is the ProfileLayout domain model. It returns the full UserProfile.
     */
    @PUT("api/v1/me/profile-layout")
    suspend fun updateProfileLayout(
        @Body body: ProfileLayout,
    ): ApiEnvelope<UserProfile>

    /**
     * The body is the FavoriteGamesRequest domain model, and the reply is again the whole profile.
     */
    @PUT("api/v1/me/favorite-games")
    suspend fun updateFavoriteGames(
        @Body body: FavoriteGamesRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * Decodes AchievementCatalogDto with no parameters.
     */
    @GET("api/v1/achievements/catalog")
    suspend fun achievementCatalog(): ApiEnvelope<AchievementCatalogDto>

    /**
     * Decodes MyAchievementsDto for the caller.
     */
    @GET("api/v1/achievements/me")
    suspend fun myAchievements(): ApiEnvelope<MyAchievementsDto>

    /**
     * Sends OpenedUnlocksRequest and returns only a status.
     */
    @POST("api/v1/achievements/unlocks/opened")
    suspend fun markAchievementsOpened(@Body body: OpenedUnlocksRequest): Response<Unit>

    /**
     * PUT with EquipTitleRequest that decodes EquipTitleResponse.
     */
    @PUT("api/v1/me/title")
    suspend fun equipTitle(@Body body: EquipTitleRequest): ApiEnvelope<EquipTitleResponse>

    /**
     * Returns UserAchievementsDto for the user in the path.
     */
    @GET("api/v1/users/{userId}/achievements")
    suspend fun userAchievements(@Path("userId") userId: String): ApiEnvelope<UserAchievementsDto>

    /**
     * Decodes AdminTitlesDto under the admin prefix.
     */
    @GET("api/v1/admin/users/{userId}/titles")
    suspend fun adminUserTitles(@Path("userId") userId: String): ApiEnvelope<AdminTitlesDto>

    /**
     * POST with GrantTitleRequest. revokeTitle below addresses a title by its key in the path.
     */
    @POST("api/v1/admin/users/{userId}/titles")
    suspend fun grantTitle(@Path("userId") userId: String, @Body body: GrantTitleRequest): Response<Unit>

    /**
     * Both userId and key are percent-encoded path segments.
     */
    @DELETE("api/v1/admin/users/{userId}/titles/{key}")
    suspend fun revokeTitle(@Path("userId") userId: String, @Path("key") key: String): Response<Unit>

    // --- Tartalom hub ---
    @GET("api/v1/content/config")
    suspend fun contentConfig(): ApiEnvelope<ContentHubConfigDto>

    /**
     * Only kind is required. Null filters are left out, so contentItems("map") builds
     * ?kind=map&offset=0&limit=30. Adding query = "sky" inserts q=sky before offset.
     */
    @GET("api/v1/content")
    suspend fun contentItems(
        @Query("kind") kind: String,
        @Query("category") category: String? = null,
        @Query("version") version: String? = null,
        @Query("q") query: String? = null,
        @Query("sort") sort: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<List<ContentItemDto>>

    /**
     * Fetches one ContentItemDto by numeric ID.
     */
    @GET("api/v1/content/{itemId}")
    suspend fun contentItem(@Path("itemId") itemId: Long): ApiEnvelope<ContentItemDto>

    /**
     * createContent and updateContent share the SaveContentRequest body.
     */
    @POST("api/v1/content")
    suspend fun createContent(@Body body: SaveContentRequest): ApiEnvelope<ContentItemDto>

    /**
     * A PATCH with the same body type as creation. It returns the updated item.
     */
    @PATCH("api/v1/content/{itemId}")
    suspend fun updateContent(
        @Path("itemId") itemId: Long,
        @Body body: SaveContentRequest,
    ): ApiEnvelope<ContentItemDto>

    /**
     * A bodiless DELETE returning a status.
     */
    @DELETE("api/v1/content/{itemId}")
    suspend fun deleteContent(@Path("itemId") itemId: Long): Response<Unit>

    /**
     * PUT with ContentRatingRequest that returns the item, so updated rating fields come from the
     * reply.
     */
    @PUT("api/v1/content/{itemId}/rating")
    suspend fun rateContent(
        @Path("itemId") itemId: Long,
        @Body body: ContentRatingRequest,
    ): ApiEnvelope<ContentItemDto>

    /**
     * An empty POST that decodes ContentClickResponse.
     */
    @POST("api/v1/content/{itemId}/click")
    suspend fun clickContent(@Path("itemId") itemId: Long): ApiEnvelope<ContentClickResponse>

    /**
     * A null kind is omitted. The defaults build ?offset=0&limit=30.
     */
    @GET("api/v1/users/{userId}/content")
    suspend fun userContent(
        @Path("userId") userId: String,
        @Query("kind") kind: String? = null,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<List<ContentItemDto>>

    // --- Moderátori jóváhagyás ---
    @GET("api/v1/moderation/content")
    suspend fun contentQueue(
        @Query("status") status: String = "pending",
    ): ApiEnvelope<List<ContentItemDto>>

    /**
     * Approval is an empty POST. Rejection below carries a ContentRejectRequest body.
     */
    @POST("api/v1/moderation/content/{itemId}/approve")
    suspend fun approveContent(@Path("itemId") itemId: Long): Response<Unit>

    /**
     * Sends ContentRejectRequest and returns only a status.
     */
    @POST("api/v1/moderation/content/{itemId}/reject")
    suspend fun rejectContent(
        @Path("itemId") itemId: Long,
        @Body body: ContentRejectRequest,
    ): Response<Unit>

    // --- World hub (friends' "now playing" feed) ---
    @GET("api/v1/worlds/friends")
    suspend fun friendsPlaying(
        @Query("_") cacheBust: Long = System.currentTimeMillis(),
    ): ApiEnvelope<List<PlayingWorldDto>>

    /**
     * Wrapped in Response, so a non-2xx status arrives as isSuccessful() false instead of an
     * exception. A 404, for example, can be handled inline.
     */
    @GET("api/v1/users/{userId}/world")
    suspend fun userPlaying(
        @Path("userId") userId: String,
    ): Response<ApiEnvelope<PlayingWorldDto>>

    /**
     * POST with WorldInviteRequest that decodes WorldInviteResponse.
     */
    @POST("api/v1/worlds/{roomId}/invites")
    suspend fun inviteToWorld(
        @Path("roomId") roomId: String,
        @Body body: WorldInviteRequest,
    ): ApiEnvelope<WorldInviteResponse>

    /**
     * Sends ServerProbeRequest and decodes ServerProbeResponse.
     */
    @POST("api/v1/global-servers/probe")
    suspend fun probeGlobalServer(@Body body: ServerProbeRequest,): ApiEnvelope<ServerProbeResponse>
    /**
     * Returns the created GlobalServerDto.
     */
    @POST("api/v1/global-servers")
    suspend fun createGlobalServer(@Body body: CreateGlobalServerRequest,): ApiEnvelope<GlobalServerDto>
    /**
     * A PATCH with UpdateGlobalServerRequest that returns the updated server.
     */
    @PATCH("api/v1/global-servers/{serverId}")
    suspend fun updateGlobalServer(@Path("serverId") serverId: String, @Body body: UpdateGlobalServerRequest,): ApiEnvelope<GlobalServerDto>
    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/global-servers/{serverId}")
    suspend fun deleteGlobalServer(@Path("serverId") serverId: String,): Response<Unit>
    /**
     * Joining returns the GlobalServerDto. Leaving is the DELETE on the same path and returns only
     * a status.
     */
    @POST("api/v1/global-servers/{serverId}/join")
    suspend fun joinGlobalServer(@Path("serverId") serverId: String,): ApiEnvelope<GlobalServerDto>
    /**
     * The DELETE twin of joinGlobalServer.
     */
    @DELETE("api/v1/global-servers/{serverId}/join")
    suspend fun leaveGlobalServer(@Path("serverId") serverId: String,): Response<Unit>
    /**
     * Returns GlobalServerPlayerDto items. Unlike globalServers, it sends no cache-busting
     * parameter.
     */
    @GET("api/v1/global-servers/{serverId}/players")
    suspend fun globalServerPlayers(@Path("serverId") serverId: String,): ApiEnvelope<List<GlobalServerPlayerDto>>

    /**
     * Returns the opened MinecraftWorldDto.
     */
    @POST("api/v1/worlds/open")
    suspend fun openMinecraftWorld(
        @Body body: OpenMinecraftWorldRequest,
    ): ApiEnvelope<MinecraftWorldDto>

    // Live world-status alerts.
    @GET("api/v1/worlds/alerts")
    suspend fun worldAlerts(): ApiEnvelope<List<WorldAlertDto>>

    /**
     * POST with CreateWorldAlertRequest that returns the created WorldAlertDto.
     */
    @POST("api/v1/worlds/alerts")
    suspend fun createWorldAlert(
        @Body body: CreateWorldAlertRequest,
    ): ApiEnvelope<WorldAlertDto>

    /**
     * Deletes an alert by its string ID.
     */
    @DELETE("api/v1/worlds/alerts/{alertId}")
    suspend fun deleteWorldAlert(
        @Path("alertId") alertId: String,
    ): Response<Unit>

    /**
     * A PUT keyed by hostUserId that decodes HostWorldAlertStateDto.
     */
    @PUT("api/v1/worlds/alerts/host/{hostUserId}")
    suspend fun setHostWorldAlert(
        @Path("hostUserId") hostUserId: String,
        @Body body: SetHostWorldAlertRequest,
    ): ApiEnvelope<HostWorldAlertStateDto>

    /**
     * Decodes MinecraftWorldDetailsDto, a richer type than the list item MinecraftWorldDto.
     */
    @GET("api/v1/worlds/{roomId}")
    suspend fun minecraftWorldDetails(
        @Path("roomId") roomId: String,
    ): ApiEnvelope<MinecraftWorldDetailsDto>

    /**
     * Kick and ban are both empty POSTs on the player path.
     */
    @POST("api/v1/worlds/{roomId}/players/{userId}/kick")
    suspend fun kickWorldPlayer(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
    ): Response<Unit>

    /**
     * Same shape as kickWorldPlayer on the ban segment.
     */
    @POST("api/v1/worlds/{roomId}/players/{userId}/ban")
    suspend fun banWorldPlayer(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
    ): Response<Unit>
    /**
     * Returns WorldBanDto items with no room ID.
     */
    @GET("api/v1/worlds/bans")
    suspend fun worldBans(): ApiEnvelope<List<WorldBanDto>>

    /**
     * Unbans by userId alone, not by room.
     */
    @DELETE("api/v1/worlds/bans/{userId}")
    suspend fun unbanWorldPlayer(@Path("userId") userId: String): Response<Unit>

    /**
     * Decodes WorldCommunityDto.
     */
    @POST("api/v1/worlds/{roomId}/community/join")
    suspend fun joinWorldCommunity(
        @Path("roomId") roomId: String,
    ): ApiEnvelope<WorldCommunityDto>

    /**
     * Sends a MeshSubscribeRequest body plus an optional peerId query that is left out when null.
     */
    @POST("api/v1/worlds/{roomId}/mesh/subscribe")
    suspend fun meshSubscribe(
        @Path("roomId") roomId: String,
        @Body body: MeshSubscribeRequest,
        @Query("peerId") peerId: String? = null,
    ): Response<Unit>

    /**
     * A PATCH with UpdateMinecraftWorldRequest that returns the updated world.
     */
    @PATCH("api/v1/worlds/{roomId}")
    suspend fun updateMinecraftWorld(
        @Path("roomId") roomId: String,
        @Body body: UpdateMinecraftWorldRequest,
    ): ApiEnvelope<MinecraftWorldDto>

    /**
     * The default body is constructed anew on each call, so joinMinecraftWorld(roomId) still sends
     * a JSON body built from JoinMinecraftWorldRequest().
     */
    @POST("api/v1/worlds/{roomId}/join")
    suspend fun joinMinecraftWorld(
        @Path("roomId") roomId: String,
        @Body body: JoinMinecraftWorldRequest = JoinMinecraftWorldRequest(),
    ): ApiEnvelope<JoinMinecraftWorldResponse>

    /**
     * PUT with SetWorldPasswordRequest that returns the updated world.
     */
    @PUT("api/v1/worlds/{roomId}/password")
    suspend fun setMinecraftWorldPassword(
        @Path("roomId") roomId: String,
        @Body body: SetWorldPasswordRequest,
    ): ApiEnvelope<MinecraftWorldDto>

    /**
     * The body type is the DTO WorldPasswordBypassDto rather than a request class. It returns the
     * updated world.
     */
    @PUT("api/v1/worlds/{roomId}/password-bypass")
    suspend fun setMinecraftWorldPasswordBypass(
        @Path("roomId") roomId: String,
        @Body body: WorldPasswordBypassDto,
    ): ApiEnvelope<MinecraftWorldDto>

    /**
     * A bodiless DELETE on the world path.
     */
    @DELETE("api/v1/worlds/{roomId}")
    suspend fun closeMinecraftWorld(
        @Path("roomId") roomId: String,
    ): Response<Unit>

    /**
     * The defaults build ?limit=50&scope=live.
     */
    @GET("api/v1/streams")
    suspend fun streams(
        @Query("limit") limit: Int = 50,
        @Query("scope") scope: String = "live",
    ): ApiEnvelope<List<LiveStream>>

    /**
     * Returns the created LiveStream, whose Long ID feeds every streams/{streamId} route.
     */
    @POST("api/v1/streams")
    suspend fun startStream(
        @Body body: StartStreamRequest,
    ): ApiEnvelope<LiveStream>

    /**
     * Decodes MultistreamCapacityResponse.
     */
    @GET("api/v1/streams/multistream-capacity")
    suspend fun multistreamCapacity(): ApiEnvelope<MultistreamCapacityResponse>

    /**
     * Fetches one LiveStream by numeric ID.
     */
    @GET("api/v1/streams/{streamId}")
    suspend fun stream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * The same CostreamSettingsBody type is read here and written by updateCostreamSettings.
     */
    @GET("api/v1/me/costream-settings")
    suspend fun costreamSettings(): ApiEnvelope<CostreamSettingsBody>

    /**
     * Returns the stored settings in the same type that was sent.
     */
    @PUT("api/v1/me/costream-settings")
    suspend fun updateCostreamSettings(
        @Body body: CostreamSettingsBody,
    ): ApiEnvelope<CostreamSettingsBody>

    /**
     * Decodes HalloweenStatus with no parameters.
     */
    @GET("api/v1/halloween")
    suspend fun halloweenStatus(): ApiEnvelope<HalloweenStatus>

    /**
     * claimHalloweenTreat and claimHalloweenBats are empty POSTs that decode HalloweenClaim.
     */
    @POST("api/v1/halloween/treat")
    suspend fun claimHalloweenTreat(): ApiEnvelope<HalloweenClaim>

    /**
     * Same empty POST shape on the bats segment.
     */
    @POST("api/v1/halloween/bats")
    suspend fun claimHalloweenBats(): ApiEnvelope<HalloweenClaim>

    /**
     * Decodes PumpkinHuntState. Its places pair with collectPumpkin.
     */
    @GET("api/v1/halloween/pumpkins")
    suspend fun pumpkins(): ApiEnvelope<PumpkinHuntState>

    /**
     * The place string is percent-encoded into the path.
     */
    @POST("api/v1/halloween/pumpkins/{place}/collect")
    suspend fun collectPumpkin(
        @Path("place") place: String,
    ): ApiEnvelope<PumpkinCollectResult>

    /**
     * Decodes RouletteState.
     */
    @GET("api/v1/halloween/roulette")
    suspend fun roulette(): ApiEnvelope<RouletteState>

    /**
     * An empty POST that decodes RouletteSpinResult.
     */
    @POST("api/v1/halloween/roulette/spin")
    suspend fun spinRoulette(): ApiEnvelope<RouletteSpinResult>

    /**
     * The same StreamBrandingBody type is read here and written by updateStreamBranding.
     */
    @GET("api/v1/me/stream-branding")
    suspend fun streamBranding(): ApiEnvelope<StreamBrandingBody>

    /**
     * Returns the stored branding in the same type.
     */
    @PUT("api/v1/me/stream-branding")
    suspend fun updateStreamBranding(
        @Body body: StreamBrandingBody,
    ): ApiEnvelope<StreamBrandingBody>

    /**
     * The costream action routes reply with untyped Maps, which callers must read by key and cast.
     */
    @POST("api/v1/streams/{streamId}/costream/request")
    suspend fun requestCostream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Returns the CostreamRequest domain model. Its IDs feed acceptCostream and declineCostream.
     */
    @GET("api/v1/streams/{streamId}/costream/requests")
    suspend fun costreamRequests(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<List<CostreamRequest>>

    /**
     * Needs both streamId and requestId in the path. The reply is an untyped Map.
     */
    @POST("api/v1/streams/{streamId}/costream/{requestId}/accept")
    suspend fun acceptCostream(
        @Path("streamId") streamId: Long,
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Same shape as acceptCostream on the decline segment.
     */
    @POST("api/v1/streams/{streamId}/costream/{requestId}/decline")
    suspend fun declineCostream(
        @Path("streamId") streamId: Long,
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * An empty POST that ends the costream, with an untyped Map reply.
     */
    @POST("api/v1/streams/{streamId}/costream/end")
    suspend fun endCostream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Returns LiveStream items with no parameters.
     */
    @GET("api/v1/streams/costream/candidates")
    suspend fun costreamCandidates(): ApiEnvelope<List<LiveStream>>

    /**
     * An empty POST that returns the now-started LiveStream.
     */
    @POST("api/v1/streams/{streamId}/start-now")
    suspend fun startScheduledStream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * remindStream and unremindStream are PUT and DELETE on one path. Both return the LiveStream.
     */
    @PUT("api/v1/streams/{streamId}/remind")
    suspend fun remindStream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * The DELETE twin of remindStream.
     */
    @DELETE("api/v1/streams/{streamId}/remind")
    suspend fun unremindStream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    // Stream pollok.
    @GET("api/v1/streams/{streamId}/poll")
    suspend fun streamPoll(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<StreamPollDto>

    /**
     * Creates a poll from CreateStreamPollRequest and returns StreamPollDto.
     */
    @POST("api/v1/streams/{streamId}/poll")
    suspend fun createStreamPoll(
        @Path("streamId") streamId: Long,
        @Body body: CreateStreamPollRequest,
    ): ApiEnvelope<StreamPollDto>

    /**
     * Closing is an empty POST that returns the final StreamPollDto.
     */
    @POST("api/v1/streams/{streamId}/poll/close")
    suspend fun closeStreamPoll(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<StreamPollDto>

    /**
     * Sends StreamPollVoteRequest and returns the poll with updated tallies.
     */
    @POST("api/v1/streams/{streamId}/poll/vote")
    suspend fun voteStreamPoll(
        @Path("streamId") streamId: Long,
        @Body body: StreamPollVoteRequest,
    ): ApiEnvelope<StreamPollDto>

    /**
     * The default builds ?limit=30.
     */
    @GET("api/v1/users/{userId}/streams")
    suspend fun userStreams(
        @Path("userId") userId: String,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<List<LiveStream>>

    /**
     * Returns the stopped LiveStream.
     */
    @POST("api/v1/streams/{streamId}/stop")
    suspend fun stopStream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * An empty POST that returns the LiveStream.
     */
    @POST("api/v1/streams/{streamId}/view")
    suspend fun viewStream(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * Setting a reaction is a PUT with a body, and removing it is a bodiless DELETE. Both return
     * the LiveStream.
     */
    @PUT("api/v1/streams/{streamId}/reaction")
    suspend fun reactStream(
        @Path("streamId") streamId: Long,
        @Body body: StreamReactionRequest,
    ): ApiEnvelope<LiveStream>

    /**
     * The DELETE twin of reactStream.
     */
    @DELETE("api/v1/streams/{streamId}/reaction")
    suspend fun removeStreamReaction(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<LiveStream>

    /**
     * The default builds ?limit=50. The reply is a list of LiveStreamChatMessage.
     */
    @GET("api/v1/streams/{streamId}/chat")
    suspend fun streamChat(
        @Path("streamId") streamId: Long,
        @Query("limit") limit: Int = 50,
    ): ApiEnvelope<List<LiveStreamChatMessage>>

    /**
     * Returns the stored LiveStreamChatMessage.
     */
    @POST("api/v1/streams/{streamId}/chat")
    suspend fun sendStreamChat(
        @Path("streamId") streamId: Long,
        @Body body: StreamChatRequest,
    ): ApiEnvelope<LiveStreamChatMessage>

    /**
     * Shares its path with sendShopGift but sends StreamGiftRequest. Both decode
     * StreamGiftResponse.
     */
    @POST("api/v1/streams/{streamId}/gift")
    suspend fun giftStreamCoins(
        @Path("streamId") streamId: Long,
        @Body body: StreamGiftRequest,
    ): ApiEnvelope<StreamGiftResponse>

    // Referral program; /me/referrals/reset issues a fresh link.
    @GET("api/v1/me/referrals")
    suspend fun referrals(): ApiEnvelope<ReferralSummaryResponse>

    /**
     * An empty POST that returns the same ReferralSummaryResponse type as referrals.
     */
    @POST("api/v1/me/referrals/reset")
    suspend fun resetReferralLink(): ApiEnvelope<ReferralSummaryResponse>

    /**
     * Decodes WalletResponse with no parameters.
     */
    @GET("api/v1/me/wallet")
    suspend fun wallet(): ApiEnvelope<WalletResponse>

    // Coin history, cursor-paginated by beforeId (null = first page).
    @GET("api/v1/me/wallet/transactions")
    suspend fun walletTransactions(
        @Query("direction") direction: String? = null,
        @Query("kind") kind: String? = null,
        @Query("beforeId") beforeId: Long? = null,
        @Query("limit") limit: Int = 40,
    ): ApiEnvelope<CoinHistoryResponse>

    /**
     * PUT with GameActivityRequest that returns only a status.
     */
    @PUT("api/v1/me/game-activity")
    suspend fun setGameActivity(
        @Body body: GameActivityRequest,
    ): Response<Unit>

    // Saját stream-statisztikák a megadott időszakra.
    @GET("api/v1/me/stream-stats")
    suspend fun streamStats(
        @Query("range") range: String,
    ): ApiEnvelope<StreamStatsResponse>

    /**
     * Reads StreamWidgetSettings. The reset, pair and revoke calls below all return that same
     * type.
     */
    @GET("api/v1/me/stream-widget")
    suspend fun streamWidget(): ApiEnvelope<StreamWidgetSettings>

    /**
     * An empty POST that returns the new settings.
     */
    @POST("api/v1/me/stream-widget/reset")
    suspend fun resetStreamWidget(): ApiEnvelope<StreamWidgetSettings>

    /**
     * Sends StreamWidgetPairRequest and returns the settings.
     */
    @POST("api/v1/me/stream-widget/pair")
    suspend fun pairStreamWidget(
        @Body body: StreamWidgetPairRequest,
    ): ApiEnvelope<StreamWidgetSettings>

    /**
     * Removes one client by the string ID in the path and returns the remaining settings.
     */
    @DELETE("api/v1/me/stream-widget/clients/{clientId}")
    suspend fun revokeStreamWidgetClient(
        @Path("clientId") clientId: String,
    ): ApiEnvelope<StreamWidgetSettings>

    /**
     * Returns StreamViewer items for the stream.
     */
    @GET("api/v1/streams/{streamId}/viewers")
    suspend fun streamViewers(
        @Path("streamId") streamId: Long,
    ): ApiEnvelope<List<StreamViewer>>

    /**
     * Pinning sends PinStreamChatRequest by PUT. Unpinning is a bodiless DELETE on the same path.
     */
    @PUT("api/v1/streams/{streamId}/chat/pin")
    suspend fun pinStreamChat(
        @Path("streamId") streamId: Long,
        @Body body: PinStreamChatRequest,
    ): Response<Unit>

    /**
     * The DELETE twin of pinStreamChat.
     */
    @DELETE("api/v1/streams/{streamId}/chat/pin")
    suspend fun unpinStreamChat(
        @Path("streamId") streamId: Long,
    ): Response<Unit>

    /**
     * Decodes YouTubeStatusResponse.
     */
    @GET("api/v1/integrations/youtube/status")
    suspend fun youtubeStatus(): ApiEnvelope<YouTubeStatusResponse>

    /**
     * lang is a required query value. It returns YouTubeAuthUrlResponse.
     */
    @GET("api/v1/integrations/youtube/auth-url")
    suspend fun youtubeAuthUrl(
        @Query("lang") lang: String,
    ): ApiEnvelope<YouTubeAuthUrlResponse>

    /**
     * The same YouTubeSettings type is the body and the reply.
     */
    @PUT("api/v1/integrations/youtube/settings")
    suspend fun updateYouTubeSettings(
        @Body body: YouTubeSettings,
    ): ApiEnvelope<YouTubeSettings>

    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/integrations/youtube")
    suspend fun disconnectYouTube(): Response<Unit>

    /**
     * Decodes TwitchStatusResponse.
     */
    @GET("api/v1/integrations/twitch/status")
    suspend fun twitchStatus(): ApiEnvelope<TwitchStatusResponse>

    /**
     * Unlike the YouTube variant, it takes no lang.
     */
    @GET("api/v1/integrations/twitch/auth-url")
    suspend fun twitchAuthUrl(): ApiEnvelope<TwitchAuthUrlResponse>

    /**
     * The same TwitchSettings type is sent and returned.
     */
    @PUT("api/v1/integrations/twitch/settings")
    suspend fun updateTwitchSettings(
        @Body body: TwitchSettings,
    ): ApiEnvelope<TwitchSettings>

    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/integrations/twitch")
    suspend fun disconnectTwitch(): Response<Unit>

    /**
     * Decodes TikTokStatusResponse.
     */
    @GET("api/v1/integrations/tiktok/status")
    suspend fun tiktokStatus(): ApiEnvelope<TikTokStatusResponse>

    /**
     * Takes no parameters.
     */
    @GET("api/v1/integrations/tiktok/auth-url")
    suspend fun tiktokAuthUrl(): ApiEnvelope<TikTokAuthUrlResponse>

    /**
     * The same TikTokSettings type is sent and returned.
     */
    @PUT("api/v1/integrations/tiktok/settings")
    suspend fun updateTikTokSettings(
        @Body body: TikTokSettings,
    ): ApiEnvelope<TikTokSettings>

    /**
     * A bodiless DELETE on the integration root.
     */
    @DELETE("api/v1/integrations/tiktok")
    suspend fun disconnectTikTok(): Response<Unit>

    /**
     * PUT with TikTokManualIngestRequest that returns TikTokManualIngestStatus.
     */
    @PUT("api/v1/integrations/tiktok/manual-ingest")
    suspend fun saveTikTokManualIngest(
        @Body body: TikTokManualIngestRequest,
    ): ApiEnvelope<TikTokManualIngestStatus>

    /**
     * Clears manual ingest by a bodiless DELETE.
     */
    @DELETE("api/v1/integrations/tiktok/manual-ingest")
    suspend fun clearTikTokManualIngest(): Response<Unit>

    /**
     * Decodes KickStatus.
     */
    @GET("api/v1/integrations/kick/status")
    suspend fun kickStatus(): ApiEnvelope<KickStatus>

    /**
     * PUT with KickSaveRequest that returns KickStatus.
     */
    @PUT("api/v1/integrations/kick")
    suspend fun saveKick(
        @Body body: KickSaveRequest,
    ): ApiEnvelope<KickStatus>

    /**
     * A bodiless DELETE on the integration root path.
     */
    @DELETE("api/v1/integrations/kick")
    suspend fun clearKick(): Response<Unit>

    /**
     * Decodes the shared AuthUrlResponse, which the Spotify and Steam auth-url calls also use.
     */
    @GET("api/v1/integrations/kick/auth-url")
    suspend fun kickAuthUrl(): ApiEnvelope<AuthUrlResponse>

    // Disconnects only the linked Kick account.
    @DELETE("api/v1/integrations/kick/account")
    suspend fun disconnectKick(): Response<Unit>

    /**
     * Decodes SpotifyStatus.
     */
    @GET("api/v1/integrations/spotify/status")
    suspend fun spotifyStatus(): ApiEnvelope<SpotifyStatus>

    /**
     * Uses the shared AuthUrlResponse type.
     */
    @GET("api/v1/integrations/spotify/auth-url")
    suspend fun spotifyAuthUrl(): ApiEnvelope<AuthUrlResponse>

    /**
     * Sends SpotifySettingsRequest and returns SpotifyStatus, not a settings type.
     */
    @PUT("api/v1/integrations/spotify/settings")
    suspend fun spotifySettings(
        @Body body: SpotifySettingsRequest,
    ): ApiEnvelope<SpotifyStatus>

    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/integrations/spotify")
    suspend fun disconnectSpotify(): Response<Unit>

    /**
     * Decodes NowPlaying for the user in the path.
     */
    @GET("api/v1/users/{userId}/now-playing")
    suspend fun nowPlaying(
        @Path("userId") userId: String,
    ): ApiEnvelope<NowPlaying>

    // Discord webhook notifications.
    @GET("api/v1/me/discord-webhook")
    suspend fun discordWebhook(): ApiEnvelope<DiscordWebhookSettings>
    /**
     * Every Discord webhook call below returns DiscordWebhookSettings, even the DELETE and the
     * test POST.
     */
    @PUT("api/v1/me/discord-webhook")
    suspend fun saveDiscordWebhook(
        @Body body: DiscordWebhookRequest,
    ): ApiEnvelope<DiscordWebhookSettings>
    /**
     * A DELETE that still decodes a settings envelope rather than Unit.
     */
    @DELETE("api/v1/me/discord-webhook")
    suspend fun deleteDiscordWebhook(): ApiEnvelope<DiscordWebhookSettings>
    /**
     * An empty POST that returns the settings.
     */
    @POST("api/v1/me/discord-webhook/test")
    suspend fun testDiscordWebhook(): ApiEnvelope<DiscordWebhookSettings>

    /**
     * Decodes SteamStatus.
     */
    @GET("api/v1/integrations/steam/status")
    suspend fun steamStatus(): ApiEnvelope<SteamStatus>
    /**
     * Uses the shared AuthUrlResponse type.
     */
    @GET("api/v1/integrations/steam/auth-url")
    suspend fun steamAuthUrl(): ApiEnvelope<AuthUrlResponse>
    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/integrations/steam")
    suspend fun disconnectSteam(): Response<Unit>

    /**
     * Decodes SteamActivity for the user in the path.
     */
    @GET("api/v1/users/{userId}/steam-activity")
    suspend fun steamActivity(
        @Path("userId") userId: String,
    ): ApiEnvelope<SteamActivity>

    // Profile showcase.
    @GET("api/v1/users/{userId}/showcase")
    suspend fun showcase(@Path("userId") userId: String): ApiEnvelope<ProfileShowcase>

    // The whole block relation set in one call.
    @GET("api/v1/me/block-relations")
    suspend fun blockRelations(): ApiEnvelope<BlockRelations>

    // Contact names; the PUT returns the full updated set.
    @GET("api/v1/me/contact-names")
    suspend fun contactNames(): ApiEnvelope<ContactNamesResponse>
    /**
     * Returns the full ContactNamesResponse, so the caller replaces its whole map rather than
     * patching one entry.
     */
    @PUT("api/v1/me/contact-names/{userId}")
    suspend fun setContactName(
        @Path("userId") userId: String,
        @Body body: SetContactNameRequest,
    ): ApiEnvelope<ContactNamesResponse>

    /**
     * Both showcase setters return ProfileShowcase, the type showcase reads.
     */
    @PUT("api/v1/me/showcase")
    suspend fun setShowcaseMode(@Body body: ShowcaseModeRequest): ApiEnvelope<ProfileShowcase>

    /**
     * Sends ShowcaseTrackRequest and returns the updated ProfileShowcase.
     */
    @PUT("api/v1/me/showcase/track")
    suspend fun setShowcaseTrack(@Body body: ShowcaseTrackRequest): ApiEnvelope<ProfileShowcase>

    // Music track search.
    @GET("api/v1/music/search")
    suspend fun searchMusic(@Query("q") query: String): ApiEnvelope<MusicSearchResponse>

    /**
     * Decodes RestreamStatusResponse.
     */
    @GET("api/v1/integrations/restream/status")
    suspend fun restreamStatus(): ApiEnvelope<RestreamStatusResponse>

    /**
     * Decodes RestreamAuthUrlResponse, its own type rather than the shared AuthUrlResponse.
     */
    @GET("api/v1/integrations/restream/auth-url")
    suspend fun restreamAuthUrl(): ApiEnvelope<RestreamAuthUrlResponse>

    /**
     * The same RestreamSettings type is sent and returned.
     */
    @PUT("api/v1/integrations/restream/settings")
    suspend fun updateRestreamSettings(
        @Body body: RestreamSettings,
    ): ApiEnvelope<RestreamSettings>

    /**
     * A bodiless DELETE.
     */
    @DELETE("api/v1/integrations/restream")
    suspend fun disconnectRestream(): Response<Unit>

    // Public app config served by the backend.
    @GET("api/v1/config")
    suspend fun appConfig(): ApiEnvelope<AppConfigResponse>

    /**
     * Every filter except limit is nullable and left out when null. notifications() sends only
     * ?limit=20, and a later page adds beforeCreatedAt and beforeId together as a two-part cursor.
     */
    @GET("api/v1/notifications")
    suspend fun notifications(
        @Query("limit") limit: Int = 20,
        @Query("category") category: String? = null,
        // Cursor timestamp for fetching older pages.
        @Query("beforeCreatedAt") beforeCreatedAt: String? = null,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<NotificationPage>

    /**
     * An empty POST with the numeric ID in the path.
     */
    @POST("api/v1/notifications/{id}/read")
    suspend fun readNotification(
        @Path("id") id: Long,
    ): Response<Unit>

    /**
     * Decodes AccountOverview.
     */
    @GET("api/v1/me/account/overview")
    suspend fun accountOverview(): ApiEnvelope<AccountOverview>

    /**
     * Sends VerifyPasswordRequest and decodes StepUpToken.
     */
    @POST("api/v1/me/account/verify-password")
    suspend fun verifyAccountPassword(
        @Body body: VerifyPasswordRequest,
    ): ApiEnvelope<StepUpToken>

    /**
     * requestEmailChange and emailChangeStatus share one path, POST to send and GET to read.
     */
    @POST("api/v1/me/account/email/request")
    suspend fun requestEmailChange(
        @Body body: EmailChangeRequestBody,
    ): ApiEnvelope<EmailChangeSent>

    /**
     * The GET twin of requestEmailChange.
     */
    @GET("api/v1/me/account/email/request")
    suspend fun emailChangeStatus(): ApiEnvelope<EmailChangeStatus>

    /**
     * The email is sent as a percent-encoded query value.
     */
    @GET("api/v1/me/account/email/availability")
    suspend fun emailAvailability(
        @Query("email") email: String,
    ): ApiEnvelope<EmailAvailability>

    /**
     * Sends ChangeEmailRequest and decodes ChangeEmailResponse.
     */
    @POST("api/v1/me/account/email")
    suspend fun changeEmail(
        @Body body: ChangeEmailRequest,
    ): ApiEnvelope<ChangeEmailResponse>

    /**
     * Returns only a status, so a rejected password is detected from the code and errorBody().
     */
    @POST("api/v1/me/account/password")
    suspend fun changeAccountPassword(
        @Body body: ChangePasswordRequest,
    ): Response<Unit>

    /**
     * Decodes AccountDevicesResponse. Its device IDs feed revokeAccountDevice.
     */
    @GET("api/v1/me/account/devices")
    suspend fun accountDevices(): ApiEnvelope<AccountDevicesResponse>

    /**
     * Revokes one device by string ID.
     */
    @DELETE("api/v1/me/account/devices/{deviceId}")
    suspend fun revokeAccountDevice(
        @Path("deviceId") deviceId: String,
    ): Response<Unit>

    /**
     * An empty POST that decodes SignedOutOthers.
     */
    @POST("api/v1/me/account/devices/sign-out-others")
    suspend fun signOutOtherDevices(): ApiEnvelope<SignedOutOthers>

    /**
     * Decodes SecurityLogResponse with no parameters.
     */
    @GET("api/v1/me/account/security-log")
    suspend fun accountSecurityLog(): ApiEnvelope<SecurityLogResponse>

    /**
     * An empty POST that returns a status.
     */
    @POST("api/v1/notifications/read-all")
    suspend fun readAllNotifications(): Response<Unit>

    /**
     * Sends ReadNotificationThreadRequest and returns a status.
     */
    @POST("api/v1/notifications/read-thread")
    suspend fun readNotificationThread(
        @Body body: ReadNotificationThreadRequest,
    ): Response<Unit>

    /**
     * A PATCH with NotificationSettingsRequest that returns only a status.
     */
    @PATCH("api/v1/me/settings")
    suspend fun updateNotificationSettings(
        @Body body: NotificationSettingsRequest,
    ): Response<Unit>

    /**
     * Each typing signal is a separate POST. Nothing here throttles repeated calls.
     */
    @POST("api/v1/direct-chats/{userId}/typing")
    suspend fun sendTypingSignal(
        @Path("userId") userId: String,
        @Body body: TypingSignalRequest,
    ): Response<Unit>

    /**
     * Sends SetShownBadgeRequest and decodes SetShownBadgeResponse.
     */
    @PUT("api/v1/me/badge")
    suspend fun setShownBadge(
        @Body body: SetShownBadgeRequest,
    ): ApiEnvelope<SetShownBadgeResponse>

    /**
     * Returns the full UserProfile.
     */
    @PUT("api/v1/me/social-links")
    suspend fun updateSocialLinks(
        @Body body: SocialLinksRequest,
    ): ApiEnvelope<UserProfile>

    /**
     * The body is the DesktopColumns domain model. It returns the profile.
     */
    @PUT("api/v1/me/profile-desktop")
    suspend fun updateProfileDesktop(
        @Body body: DesktopColumns,
    ): ApiEnvelope<UserProfile>

    /**
     * Sends SocialOrderRequest and returns the profile.
     */
    @PUT("api/v1/me/social-order")
    suspend fun updateSocialOrder(
        @Body body: SocialOrderRequest,
    ): ApiEnvelope<UserProfile>

    // Social-category site domains.
    @GET("api/v1/social-site-domains")
    suspend fun socialSiteDomains(): ApiEnvelope<SocialSiteDomains>

    /**
     * Adding and removing domains both return the whole SocialSiteDomains set.
     */
    @POST("api/v1/social-site-domains")
    suspend fun addSocialSiteDomain(
        @Body body: SocialSiteDomainRequest,
    ): ApiEnvelope<SocialSiteDomains>

    /**
     * The domain is a single percent-encoded path segment.
     */
    @DELETE("api/v1/social-site-domains/{domain}")
    suspend fun removeSocialSiteDomain(
        @Path("domain") domain: String,
    ): ApiEnvelope<SocialSiteDomains>

    /**
     * The same ChatSettings type is read here and returned by the PATCH below.
     */
    @GET("api/v1/me/settings/chat")
    suspend fun chatSettings(): ApiEnvelope<ChatSettings>

    /**
     * Sends only the fields in ChatSettingsRequest and gets the full ChatSettings back.
     */
    @PATCH("api/v1/me/settings/chat")
    suspend fun updateChatSettings(
        @Body body: ChatSettingsRequest,
    ): ApiEnvelope<ChatSettings>

    // Push-token regisztráció.
    @PUT("api/v1/push/devices")
    suspend fun registerPushDevice(
        @Body body: PushDeviceRequest,
    ): Response<Unit>

    // Push-token visszavonása.
    @HTTP(method = "DELETE", path = "api/v1/push/devices", hasBody = true)
    suspend fun unregisterPushDevice(
        @Body body: PushDeviceRequest,
    ): Response<Unit>

    /**
     * All four query values are required. For example, scope=all, sort=top, limit=30, offset=0
     * builds ?scope=all&sort=top&limit=30&offset=0.
     */
    @GET("api/v1/hashtags")
    suspend fun hashtags(
        @Query("scope") scope: String,
        @Query("sort") sort: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): ApiEnvelope<HashtagPageResponse>

    /**
     * Returns the created HashtagDto.
     */
    @POST("api/v1/hashtags")
    suspend fun createHashtag(
        @Body body: CreateHashtagRequest,
    ): ApiEnvelope<HashtagDto>

    /**
     * The name is percent-encoded into the path.
     */
    @DELETE("api/v1/hashtags/{name}")
    suspend fun deleteHashtag(
        @Path("name") name: String,
    ): Response<Unit>

    /**
     * subscribeHashtag and unsubscribeHashtag are PUT and DELETE on one path. Both return a
     * status.
     */
    @PUT("api/v1/hashtags/{name}/subscription")
    suspend fun subscribeHashtag(
        @Path("name") name: String,
    ): Response<Unit>

    /**
     * The DELETE twin of subscribeHashtag.
     */
    @DELETE("api/v1/hashtags/{name}/subscription")
    suspend fun unsubscribeHashtag(
        @Path("name") name: String,
    ): Response<Unit>

    /**
     * The defaults build ?limit=30, and a non-null beforeId is appended after limit.
     */
    @GET("api/v1/hashtags/{name}/posts")
    suspend fun hashtagPosts(
        @Path("name") name: String,
        @Query("limit") limit: Int = 30,
        @Query("beforeId") beforeId: Long? = null,
    ): ApiEnvelope<List<Post>>

    /**
     * A multipart POST. purpose and the crop values are named parts, and file carries its own name
     * in MultipartBody.Part. Crop parts left null are skipped, so an uncropped upload sends only
     * purpose and file.
     */
    @Multipart
    @POST("api/v1/uploads/direct")
    suspend fun directUpload(
        @Part("purpose") purpose: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("cropX") cropX: RequestBody? = null,
        @Part("cropY") cropY: RequestBody? = null,
        @Part("cropSize") cropSize: RequestBody? = null,
    ): ApiEnvelope<CompleteUploadResponse>

    // Fájlmelléklet: presign kör nélküli direkt feltöltés.
    @Multipart
    @POST("api/v1/uploads/direct")
    suspend fun directFileUpload(
        @Part("purpose") purpose: RequestBody,
        @Part("kind") kind: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<CompleteUploadResponse>

    // Hangüzenet hullámformával: presign kör nélküli direkt feltöltés.
    @Multipart
    @POST("api/v1/uploads/direct")
    suspend fun directVoiceUpload(
        @Part("purpose") purpose: RequestBody,
        @Part("kind") kind: RequestBody,
        @Part("waveform") waveform: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<CompleteUploadResponse>

    /**
     * presign and completeUpload form a two-step path. completeUpload decodes the same
     * CompleteUploadResponse that the direct uploads return.
     */
    @POST("api/v1/uploads/presign")
    suspend fun presign(
        @Body body: PresignRequest,
    ): ApiEnvelope<PresignResponse>

    /**
     * Sends CompleteUploadRequest and decodes CompleteUploadResponse.
     */
    @POST("api/v1/uploads/complete")
    suspend fun completeUpload(
        @Body body: CompleteUploadRequest,
    ): ApiEnvelope<CompleteUploadResponse>

    /**
     * Decodes ProgressionState.
     */
    @GET("api/v1/progression/me")
    suspend fun progression(): ApiEnvelope<ProgressionState>

    /**
     * missionKey is a string path segment. It decodes MissionVisitResponse.
     */
    @POST("api/v1/progression/missions/{missionKey}/visit")
    suspend fun visitMission(
        @Path("missionKey") missionKey: String,
    ): ApiEnvelope<MissionVisitResponse>

    /**
     * An empty POST that decodes ClaimMissionResult, the type adjustUserXp also returns.
     */
    @POST("api/v1/progression/missions/{missionKey}/claim")
    suspend fun claimMission(
        @Path("missionKey") missionKey: String,
    ): ApiEnvelope<ClaimMissionResult>

    /**
     * An empty POST that decodes MissionRerollState.
     */
    @POST("api/v1/progression/missions/reroll")
    suspend fun rerollMissions(): ApiEnvelope<MissionRerollState>

    /**
     * level is an Int written into the path, so markRewardOpened(5) posts to rewards/5/opened.
     */
    @POST("api/v1/progression/rewards/{level}/opened")
    suspend fun markRewardOpened(
        @Path("level") level: Int,
    ): Response<Unit>

    /**
     * For example, milestoneOdds(10) reads milestones/10/odds.
     */
    @GET("api/v1/progression/milestones/{level}/odds")
    suspend fun milestoneOdds(
        @Path("level") level: Int,
    ): ApiEnvelope<MilestoneOdds>

    /**
     * Sends ShareEventRequest and decodes ShareEventResponse.
     */
    @POST("api/v1/progression/shares")
    suspend fun reportShare(
        @Body body: ShareEventRequest,
    ): ApiEnvelope<ShareEventResponse>

    /**
     * Each heartbeat is one POST with WatchHeartbeatRequest. Repetition is the caller's job.
     */
    @POST("api/v1/progression/watch")
    suspend fun reportWatch(
        @Body body: WatchHeartbeatRequest,
    ): ApiEnvelope<WatchHeartbeatResponse>

    /**
     * Decodes DailyRewardState. The ack and notification calls return that same type.
     */
    @GET("api/v1/daily-rewards/me")
    suspend fun dailyRewards(): ApiEnvelope<DailyRewardState>

    /**
     * day is an Int path segment, so claimDailyReward(3) posts to days/3/claim.
     */
    @POST("api/v1/daily-rewards/days/{day}/claim")
    suspend fun claimDailyReward(
        @Path("day") day: Int,
    ): ApiEnvelope<DailyRewardClaimResult>

    /**
     * An empty POST that returns the updated DailyRewardState.
     */
    @POST("api/v1/daily-rewards/warning/ack")
    suspend fun ackDailyRewardWarning(): ApiEnvelope<DailyRewardState>

    /**
     * Sends DailyRewardNotificationsRequest and returns the full state.
     */
    @PUT("api/v1/daily-rewards/notifications")
    suspend fun setDailyRewardNotifications(
        @Body body: DailyRewardNotificationsRequest,
    ): ApiEnvelope<DailyRewardState>

    /**
     * Returns StreamGameDto items with no parameters.
     */
    @GET("api/v1/stream-games")
    suspend fun streamGames(): ApiEnvelope<List<StreamGameDto>>

    // Leaderboard for one category.
    @GET("api/v1/leaderboard")
    suspend fun leaderboard(
        @Query("category") category: String,
    ): ApiEnvelope<LeaderboardBoard>

    // One user's entry on one category.
    @GET("api/v1/leaderboard/{category}/users/{userId}")
    suspend fun leaderboardDetail(
        @Path("category") category: String,
        @Path("userId") userId: String,
    ): ApiEnvelope<LeaderboardDetail>

    // --- XP adjustment ---

    @POST("api/v1/progression/users/{userId}/xp")
    suspend fun adjustUserXp(
        @Path("userId") userId: String,
        @Body body: XpAdjustmentRequest,
    ): ApiEnvelope<ClaimMissionResult>
}
