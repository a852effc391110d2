/*
 * Serves a JSON REST API by matching each request to one entry of a route table and running that
 * entry's handler while holding a lock on the shared store. dispatch turns the bearer token into a
 * caller. It rejects an unsigned call to a signed route with 401, and a frozen account with 403 on
 * every route but three that let the account read itself and appeal. It then records every user's
 * coins, runs the handler with a Call, and pushes a wallet_changed event through the hub for each
 * balance that changed. The handler's result picks the response: Unit gives 204, Upload and
 * SdpAnswer send raw bytes or SDP, and anything else is wrapped as data in a 200 JSON body. An
 * ApiError becomes its own status and error object, and any other exception is logged and sent as
 * a 500. Call gives handlers the request body, parsed as JSON only when first read, and typed
 * query, path, form and header values, failing with 400 on missing or malformed input.
 */
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.PATCH
import io.javalin.http.HandlerType.POST
import io.javalin.http.HandlerType.PUT
import io.javalin.http.UploadedFile
import java.time.Instant

/** An error answer: `{"error":{"code","message","details"}}` with [status]. */
internal class ApiError(
    val status: Int,
    val code: String,
    override val message: String,
    val details: Map<String, Any?> = emptyMap(),
) : RuntimeException(message)

/** Who may call a route: anyone, or only a caller with a valid access token. */
internal enum class Access { Open, Signed }

internal class Route(val method: HandlerType, val path: String, val access: Access, val handler: (Call) -> Any?)

/**
 * The REST API under /api/v1/. Adding an endpoint is one line in [table] plus its handler: a
 * function of [Call] that returns the `data` to send (Unit sends 204 with no body) or throws
 * [ApiError].
 */
internal class Routes(
    private val store: Store,
    private val hub: Hub,
    private val log: StandInLog,
    private val accessTokenSeconds: Long,
) {
    private val calls = CallHandlers()
    private val auth = AuthHandlers()
    private val home = HomeHandlers()
    private val feed = FeedHandlers()
    private val profiles = ProfileHandlers()
    private val direct = DirectHandlers()
    private val servers = ServerHandlers(direct)
    private val chatMedia = ChatMediaHandlers(direct)
    private val shop = ShopHandlers()
    private val streams = StreamHandlers()
    private val moderation = ModerationHandlers()
    private val voice = VoiceHandlers()
    private val gifts = GiftHandlers(direct)
    private val rewards = RewardHandlers(home)
    private val leaderboard = LeaderboardHandlers()
    private val communities = CommunityHandlers()
    private val studio = StudioHandlers()
    private val room = StreamRoomHandlers()
    private val platforms = PlatformHandlers()
    private val games = CostreamGameHandlers()
    private val uploads = UploadHandlers()
    private val content = ContentHandlers()
    private val punishments = PunishmentHandlers()
    private val twoFactor = TwoFactorHandlers()
    private val connections = ConnectionsHandlers()
    private val worldPlayers = WorldPlayerHandlers()
    private val notes = NotificationHandlers()

    val table = listOf(
        Route(GET, "auth/username-availability", Access.Open, auth::usernameAvailability),
        Route(POST, "auth/email/code", Access.Open, auth::sendEmailCode),
        Route(POST, "auth/email/verify", Access.Open, auth::verifyEmailCode),
        Route(POST, "auth/register", Access.Open, auth::register),
        Route(POST, "auth/login", Access.Open, auth::login),
        Route(POST, "auth/2fa/verify", Access.Open, auth::verifySecondFactor),
        Route(POST, "auth/2fa/poll", Access.Open, auth::pollSecondFactor),
        Route(POST, "auth/2fa/recovery", Access.Open, auth::requestRecovery),
        Route(POST, "auth/refresh", Access.Open, auth::refresh),
        Route(POST, "auth/logout", Access.Open, auth::logout),
        Route(POST, "auth/password/forgot", Access.Open, auth::forgotPassword),
        Route(POST, "auth/password/verify", Access.Open, auth::verifyResetCode),
        Route(POST, "auth/password/reset", Access.Open, auth::resetPassword),
        Route(POST, "auth/ban-appeal", Access.Open, auth::banAppeal),
        Route(GET, "me", Access.Signed, auth::me),
        Route(PATCH, "me/personal", Access.Signed, auth::updatePersonal),
        Route(GET, "me/freeze", Access.Signed, auth::freeze),
        Route(POST, "me/freeze/appeal", Access.Signed, auth::freezeAppeal),
        Route(PUT, "me/avatar", Access.Signed, auth::setAvatar),
        Route(PUT, "me/cover", Access.Signed, auth::setCover),
        Route(GET, "me/account/2fa", Access.Signed, auth::twoFactorStatus),
        Route(POST, "me/account/2fa/setup", Access.Signed, twoFactor::setup),
        Route(POST, "me/account/2fa/enable", Access.Signed, twoFactor::enable),
        Route(POST, "me/account/2fa/disable", Access.Signed, twoFactor::disable),
        Route(POST, "me/account/2fa/backup-codes", Access.Signed, twoFactor::regenerateBackupCodes),
        Route(POST, "me/account/2fa/enable-approval", Access.Signed, twoFactor::enableApprovalOnly),
        Route(PUT, "me/account/2fa/methods", Access.Signed, twoFactor::setMethods),
        Route(DELETE, "me/account/2fa/trusted-devices", Access.Signed, twoFactor::forgetTrustedDevices),
        Route(POST, "me/account/2fa/recovery/cancel", Access.Signed, twoFactor::cancelRecovery),
        Route(POST, "me/account/verify-password", Access.Signed, auth::verifyPassword),
        Route(POST, "me/account/password", Access.Signed, auth::changePassword),
        Route(GET, "me/account/overview", Access.Signed, auth::accountOverview),
        Route(GET, "me/account/devices", Access.Signed, auth::devices),
        Route(DELETE, "me/account/devices/{deviceId}", Access.Signed, auth::revokeDevice),
        Route(POST, "me/account/devices/sign-out-others", Access.Signed, auth::signOutOthers),
        Route(GET, "me/account/security-log", Access.Signed, connections::securityLog),
        Route(GET, "me/blocked", Access.Signed, connections::blockedUsers),
        Route(GET, "me/discord-webhook", Access.Signed, connections::discordWebhook),
        Route(PUT, "me/discord-webhook", Access.Signed, connections::saveDiscordWebhook),
        Route(DELETE, "me/discord-webhook", Access.Signed, connections::deleteDiscordWebhook),
        Route(POST, "me/discord-webhook/test", Access.Signed, connections::testDiscordWebhook),
        Route(GET, "integrations/kick/auth-url", Access.Signed, connections::kickAuthUrl),
        Route(DELETE, "integrations/kick/account", Access.Signed, connections::disconnectKick),
        Route(GET, "integrations/steam/status", Access.Signed, connections::steamStatus),
        Route(GET, "integrations/steam/auth-url", Access.Signed, connections::steamAuthUrl),
        Route(DELETE, "integrations/steam", Access.Signed, connections::disconnectSteam),
        Route(GET, "users/{userId}/steam-activity", Access.Signed, connections::steamActivity),
        Route(GET, "integrations/{service}/callback", Access.Open, connections::serviceCallback),
        Route(GET, "me/login-requests", Access.Signed, auth::loginRequests),
        Route(POST, "me/login-requests/{requestId}/approve", Access.Signed, auth::approveLogin),
        Route(POST, "me/login-requests/{requestId}/deny", Access.Signed, auth::denyLogin),
        Route(GET, "calls/current", Access.Signed, home::currentCall),
        Route(POST, "calls", Access.Signed, calls::start),
        Route(POST, "calls/{callId}/accept", Access.Signed, calls::accept),
        Route(POST, "calls/{callId}/decline", Access.Signed, calls::decline),
        Route(POST, "calls/{callId}/end", Access.Signed, calls::end),
        Route(GET, "calls/{callId}/ice", Access.Signed, calls::ice),
        Route(POST, "calls/{callId}/signal", Access.Signed, calls::signal),
        Route(POST, "calls/{callId}/beat", Access.Signed, calls::beat),
        Route(GET, "feed", Access.Signed, home::feed),
        Route(GET, "users/{userId}/following", Access.Signed, home::following),
        Route(PUT, "users/{userId}/follow", Access.Signed, home::follow),
        Route(DELETE, "users/{userId}/follow", Access.Signed, home::unfollow),
        Route(POST, "posts", Access.Signed, feed::createPost),
        Route(GET, "posts/{postId}", Access.Signed, feed::getPost),
        Route(DELETE, "posts/{postId}", Access.Signed, feed::deletePost),
        Route(PATCH, "posts/{postId}", Access.Signed, feed::editPost),
        Route(POST, "posts/{postId}/view", Access.Signed, feed::viewPost),
        Route(PUT, "posts/{postId}/pin", Access.Signed, feed::pinPost),
        Route(DELETE, "posts/{postId}/pin", Access.Signed, feed::unpinPost),
        Route(PUT, "posts/{postId}/like", Access.Signed, feed::likePost),
        Route(DELETE, "posts/{postId}/like", Access.Signed, feed::unlikePost),
        Route(POST, "posts/{postId}/comments", Access.Signed, feed::createComment),
        Route(DELETE, "comments/{commentId}", Access.Signed, feed::deleteComment),
        Route(PUT, "comments/{commentId}/reaction", Access.Signed, feed::reactComment),
        Route(DELETE, "comments/{commentId}/reaction", Access.Signed, feed::unreactComment),
        Route(PUT, "posts/{postId}/comments/{commentId}/pin", Access.Signed, feed::pinComment),
        Route(POST, "posts/{postId}/poll/vote", Access.Signed, feed::votePoll),
        Route(DELETE, "posts/{postId}/poll/vote", Access.Signed, feed::cancelPollVote),
        Route(POST, "reports", Access.Signed, feed::submitReport),
        Route(GET, "users/search", Access.Signed, moderation::searchUsers),
        Route(GET, "moderation/reports", Access.Signed, moderation::reports),
        Route(PATCH, "moderation/reports/{reportId}", Access.Signed, moderation::reviewReport),
        Route(POST, "moderation/reports/bulk-status", Access.Signed, moderation::bulkReviewReports),
        Route(GET, "moderation/appeals", Access.Signed, moderation::appeals),
        Route(POST, "moderation/appeals/{banId}/decide", Access.Signed, moderation::decideAppeal),
        Route(GET, "moderation/users", Access.Signed, moderation::users),
        Route(GET, "moderation/stats", Access.Signed, moderation::stats),
        Route(PATCH, "moderation/users/{userId}/role", Access.Signed, moderation::setRole),
        Route(POST, "moderation/announcements", Access.Signed, moderation::sendAnnouncement),
        Route(GET, "moderation/banned-usernames", Access.Signed, moderation::bannedUsernames),
        Route(POST, "moderation/banned-usernames", Access.Signed, moderation::banUsername),
        Route(DELETE, "moderation/banned-usernames/{username}", Access.Signed, moderation::unbanUsername),
        Route(GET, "daily-rewards/me", Access.Signed, home::dailyRewards),
        Route(POST, "daily-rewards/days/{day}/claim", Access.Signed, home::claimDailyReward),
        Route(GET, "avatar-frames", Access.Signed, shop::avatarFrames),
        Route(POST, "avatar-frames/{frameId}/purchase", Access.Signed, shop::purchaseAvatarFrame),
        Route(PUT, "me/avatar-frame/{frameId}", Access.Signed, shop::equipAvatarFrame),
        Route(DELETE, "me/avatar-frame", Access.Signed, shop::unequipAvatarFrame),
        Route(GET, "profile-effects", Access.Signed, shop::profileEffects),
        Route(POST, "profile-effects/{effectId}/purchase", Access.Signed, shop::purchaseProfileEffect),
        Route(PUT, "me/profile-effect/{effectId}", Access.Signed, shop::equipProfileEffect),
        Route(DELETE, "me/profile-effect", Access.Signed, shop::unequipProfileEffect),
        Route(GET, "users/{userId}/profile-effect", Access.Signed, shop::userProfileEffect),
        Route(GET, "stream-frames", Access.Signed, shop::streamFrames),
        Route(POST, "stream-frames/{frameId}/purchase", Access.Signed, shop::purchaseStreamFrame),
        Route(PUT, "me/stream-frame/{frameId}", Access.Signed, shop::equipStreamFrame),
        Route(DELETE, "me/stream-frame", Access.Signed, shop::unequipStreamFrame),
        Route(POST, "direct-chats/{userId}/gifts", Access.Signed, gifts::sendDirectGift),
        Route(GET, "me/stream-gifts", Access.Signed, gifts::inventory),
        Route(POST, "me/stream-gifts/cashout", Access.Signed, gifts::cashOut),
        Route(GET, "progression/me", Access.Signed, rewards::progression),
        Route(POST, "progression/missions/{missionKey}/visit", Access.Signed, rewards::visitMission),
        Route(POST, "progression/missions/{missionKey}/claim", Access.Signed, rewards::claimMission),
        Route(POST, "progression/missions/reroll", Access.Signed, rewards::rerollMissions),
        Route(POST, "progression/watch", Access.Signed, rewards::watch),
        Route(POST, "progression/rewards/{level}/opened", Access.Signed, rewards::rewardOpened),
        Route(GET, "achievements/catalog", Access.Signed, rewards::achievementCatalog),
        Route(GET, "achievements/me", Access.Signed, rewards::myAchievements),
        Route(GET, "users/{userId}/achievements", Access.Signed, rewards::userAchievements),
        Route(POST, "achievements/unlocks/opened", Access.Signed, rewards::openedUnlocks),
        Route(PUT, "me/title", Access.Signed, rewards::equipTitle),
        Route(GET, "me/referrals", Access.Signed, rewards::referrals),
        Route(POST, "me/referrals/reset", Access.Signed, rewards::resetReferralLink),
        Route(GET, "leaderboard", Access.Signed, leaderboard::board),
        Route(GET, "leaderboard/{category}/users/{userId}", Access.Signed, leaderboard::detail),
        Route(GET, "me/wallet", Access.Signed, home::wallet),
        Route(GET, "hashtags", Access.Signed, home::hashtags),
        Route(POST, "hashtags", Access.Signed, home::createHashtag),
        Route(PUT, "hashtags/{name}/subscription", Access.Signed, home::subscribeHashtag),
        Route(DELETE, "hashtags/{name}/subscription", Access.Signed, home::unsubscribeHashtag),
        Route(GET, "hashtags/{name}/posts", Access.Signed, home::hashtagPosts),
        Route(GET, "me/friends", Access.Signed, home::friends),
        Route(GET, "friends/statuses", Access.Signed, home::friendStatuses),
        Route(GET, "streams", Access.Signed, home::streams),
        Route(GET, "streams/multistream-capacity", Access.Signed, platforms::capacity),
        Route(GET, "streams/{streamId}", Access.Signed, streams::stream),
        Route(POST, "streams/{streamId}/view", Access.Signed, streams::view),
        Route(GET, "streams/{streamId}/chat", Access.Signed, streams::chat),
        Route(POST, "streams/{streamId}/chat", Access.Signed, streams::sendChat),
        Route(PUT, "streams/{streamId}/chat/pin", Access.Signed, streams::pinChat),
        Route(POST, "streams/{streamId}/chat/hide", Access.Signed, streams::hideChat),
        Route(DELETE, "streams/{streamId}/moderation/chat/{userId}", Access.Signed, streams::deleteUserChat),
        Route(PUT, "streams/{streamId}/reaction", Access.Signed, streams::react),
        Route(DELETE, "streams/{streamId}/reaction", Access.Signed, streams::unreact),
        Route(GET, "streams/{streamId}/viewers", Access.Signed, streams::viewers),
        Route(POST, "streams", Access.Signed, studio::start),
        Route(GET, "users/{userId}/streams", Access.Signed, studio::userStreams),
        Route(POST, "streams/{streamId}/start-now", Access.Signed, studio::startNow),
        Route(POST, "streams/{streamId}/pause", Access.Signed, studio::pause),
        Route(PATCH, "streams/{streamId}/control", Access.Signed, studio::control),
        Route(POST, "streams/{streamId}/stop", Access.Signed, studio::stop),
        Route(PUT, "streams/{streamId}/remind", Access.Signed, studio::remind),
        Route(DELETE, "streams/{streamId}/remind", Access.Signed, studio::unremind),
        Route(GET, "stream-gifts/shop", Access.Signed, room::giftShop),
        Route(POST, "streams/{streamId}/gift", Access.Signed, room::sendGift),
        Route(GET, "streams/{streamId}/gifts", Access.Signed, room::streamGifts),
        Route(GET, "streams/{streamId}/poll", Access.Signed, room::poll),
        Route(POST, "streams/{streamId}/poll", Access.Signed, room::createPoll),
        Route(POST, "streams/{streamId}/poll/close", Access.Signed, room::closePoll),
        Route(POST, "streams/{streamId}/poll/vote", Access.Signed, room::vote),
        Route(POST, "streams/{streamId}/moderation/mute", Access.Signed, room::mute),
        Route(DELETE, "streams/{streamId}/moderation/mute/{userId}", Access.Signed, room::unmute),
        Route(POST, "streams/{streamId}/moderation/kick", Access.Signed, room::kick),
        Route(POST, "streams/{streamId}/moderation/block", Access.Signed, room::block),
        Route(DELETE, "streams/{streamId}/moderation/block/{userId}", Access.Signed, room::unblock),
        Route(GET, "me/stream-blocks", Access.Signed, room::myBlocks),
        Route(DELETE, "me/stream-blocks/{userId}", Access.Signed, room::removeMyBlock),
        Route(GET, "me/costream-settings", Access.Signed, room::costreamSettings),
        Route(PUT, "me/costream-settings", Access.Signed, room::updateCostreamSettings),
        Route(GET, "streams/costream/candidates", Access.Signed, room::costreamCandidates),
        Route(POST, "streams/{streamId}/costream/request", Access.Signed, room::requestCostream),
        Route(GET, "streams/{streamId}/costream/requests", Access.Signed, room::costreamRequests),
        Route(POST, "streams/{streamId}/costream/{requestId}/accept", Access.Signed, room::acceptCostream),
        Route(POST, "streams/{streamId}/costream/{requestId}/decline", Access.Signed, room::declineCostream),
        Route(POST, "streams/{streamId}/costream/end", Access.Signed, room::endCostream),
        Route(GET, "streams/{streamId}/costream/game", Access.Signed, games::game),
        Route(POST, "streams/{streamId}/costream/game", Access.Signed, games::propose),
        Route(POST, "streams/{streamId}/costream/game/{gameId}/{action}", Access.Signed, games::act),
        Route(GET, "integrations/youtube/status", Access.Signed, platforms::youtubeStatus),
        Route(GET, "integrations/twitch/status", Access.Signed, platforms::twitchStatus),
        Route(GET, "integrations/kick/status", Access.Signed, platforms::kickStatus),
        Route(GET, "integrations/restream/status", Access.Signed, platforms::restreamStatus),
        Route(GET, "integrations/youtube/auth-url", Access.Signed, platforms::youtubeAuthUrl),
        Route(GET, "integrations/twitch/auth-url", Access.Signed, platforms::twitchAuthUrl),
        Route(GET, "integrations/restream/auth-url", Access.Signed, platforms::restreamAuthUrl),
        Route(GET, "integrations/{platform}/connect", Access.Open, platforms::connectPage),
        Route(PUT, "integrations/youtube/settings", Access.Signed, platforms::youtubeSettings),
        Route(PUT, "integrations/twitch/settings", Access.Signed, platforms::twitchSettings),
        Route(PUT, "integrations/kick", Access.Signed, platforms::saveKick),
        Route(PUT, "integrations/restream/settings", Access.Signed, platforms::restreamSettings),
        Route(GET, "announcements/current", Access.Signed, home::currentAnnouncement),
        Route(POST, "announcements/{announcementId}/dismiss", Access.Signed, home::dismissAnnouncement),
        Route(GET, "notifications", Access.Signed, home::notifications),
        Route(POST, "notifications/{id}/read", Access.Signed, notes::read),
        Route(POST, "notifications/read-all", Access.Signed, notes::readAll),
        Route(POST, "notifications/read-thread", Access.Signed, notes::readThread),
        Route(GET, "stickers", Access.Signed, home::stickerPacks),
        Route(GET, "packs/defaults", Access.Open, home::defaultArt),
        Route(PUT, "me/game-activity", Access.Signed, home::setGameActivity),
        Route(GET, "stream-games", Access.Signed, home::streamGames),
        Route(GET, "worlds", Access.Signed, servers::worlds),
        Route(POST, "worlds/open", Access.Signed, servers::openWorld),
        Route(GET, "worlds/friends", Access.Signed, servers::friendsPlaying),
        Route(GET, "users/{userId}/world", Access.Signed, servers::userWorld),
        Route(GET, "worlds/alerts", Access.Signed, servers::worldAlerts),
        Route(POST, "worlds/alerts", Access.Signed, servers::createWorldAlert),
        Route(DELETE, "worlds/alerts/{alertId}", Access.Signed, servers::deleteWorldAlert),
        Route(PUT, "worlds/alerts/host/{hostUserId}", Access.Signed, servers::setHostAlert),
        Route(GET, "worlds/{roomId}", Access.Signed, servers::worldDetails),
        Route(GET, "global-servers", Access.Signed, servers::globalServers),
        Route(POST, "global-servers", Access.Signed, servers::createGlobalServer),
        Route(POST, "global-servers/{serverId}/join", Access.Signed, servers::joinGlobalServer),
        Route(DELETE, "global-servers/{serverId}/join", Access.Signed, servers::leaveGlobalServer),
        Route(GET, "global-servers/{serverId}/players", Access.Signed, servers::globalServerPlayers),
        Route(POST, "global-servers/probe", Access.Signed, servers::probeGlobalServer),
        Route(PATCH, "global-servers/{serverId}", Access.Signed, servers::updateGlobalServer),
        Route(DELETE, "global-servers/{serverId}", Access.Signed, servers::deleteGlobalServer),
        Route(POST, "worlds/{roomId}/invites", Access.Signed, servers::inviteToWorld),
        Route(POST, "worlds/{roomId}/join", Access.Signed, servers::joinWorld),
        Route(POST, "worlds/{roomId}/community/join", Access.Signed, communities::joinWorld),
        Route(DELETE, "worlds/{roomId}", Access.Signed, servers::closeWorld),
        Route(POST, "worlds/{roomId}/players/{userId}/kick", Access.Signed, worldPlayers::kick),
        Route(POST, "worlds/{roomId}/players/{userId}/ban", Access.Signed, worldPlayers::ban),
        Route(POST, "worlds/{roomId}/mesh/subscribe", Access.Signed, worldPlayers::meshSubscribe),
        Route(POST, "uploads/direct", Access.Signed, uploads::upload),
        Route(GET, "media", Access.Open, uploads::media),
        Route(GET, "content/config", Access.Signed, content::config),
        Route(GET, "content", Access.Signed, content::list),
        Route(POST, "content", Access.Signed, content::create),
        Route(GET, "content/{itemId}", Access.Signed, content::get),
        Route(PATCH, "content/{itemId}", Access.Signed, content::update),
        Route(DELETE, "content/{itemId}", Access.Signed, content::delete),
        Route(PUT, "content/{itemId}/rating", Access.Signed, content::rate),
        Route(POST, "content/{itemId}/click", Access.Signed, content::click),
        Route(GET, "users/{userId}/content", Access.Signed, content::userContent),
        Route(POST, "moderation/users/{userId}/ban", Access.Signed, punishments::ban),
        Route(DELETE, "moderation/users/{userId}/ban", Access.Signed, punishments::unban),
        Route(POST, "moderation/users/{userId}/freeze", Access.Signed, punishments::freeze),
        Route(DELETE, "moderation/users/{userId}/freeze", Access.Signed, punishments::unfreeze),
        Route(POST, "moderation/users/{userId}/stream-ban", Access.Signed, punishments::streamBan),
        Route(DELETE, "moderation/users/{userId}/stream-ban", Access.Signed, punishments::liftStreamBan),
        Route(POST, "moderation/users/{userId}/world-ban", Access.Signed, punishments::worldBan),
        Route(DELETE, "moderation/users/{userId}/world-ban", Access.Signed, punishments::liftWorldBan),
        Route(POST, "moderation/users/{userId}/wipe-profile", Access.Signed, punishments::wipeProfile),
        Route(POST, "moderation/users/{userId}/clear-decoration", Access.Signed, punishments::clearDecoration),
        Route(GET, "moderation/punishments", Access.Signed, punishments::history),
        Route(GET, "moderation/punishments/active", Access.Signed, punishments::active),
        Route(POST, "moderation/freezes/{freezeId}/appeal", Access.Signed, punishments::decideFreezeAppeal),
        Route(DELETE, "moderation/targets/{targetType}/{targetId}", Access.Signed, punishments::deleteTarget),
        Route(GET, "moderation/content", Access.Signed, content::queue),
        Route(POST, "moderation/content/{itemId}/approve", Access.Signed, content::approve),
        Route(POST, "moderation/content/{itemId}/reject", Access.Signed, content::reject),
        Route(GET, "users/{userId}", Access.Signed, profiles::profile),
        Route(GET, "users/{userId}/posts", Access.Signed, profiles::posts),
        Route(GET, "users/{userId}/profile-like", Access.Signed, profiles::likeState),
        Route(PUT, "users/{userId}/profile-like", Access.Signed, profiles::like),
        Route(DELETE, "users/{userId}/profile-like", Access.Signed, profiles::unlike),
        Route(PUT, "users/{userId}/block", Access.Signed, profiles::block),
        Route(GET, "users/{userId}/friend", Access.Signed, profiles::friendState),
        Route(POST, "users/{userId}/friend-request", Access.Signed, profiles::requestFriend),
        Route(DELETE, "users/{userId}/friend-request", Access.Signed, profiles::cancelFriendRequest),
        Route(POST, "friend-requests/{requestId}/respond", Access.Signed, profiles::respondFriendRequest),
        Route(DELETE, "users/{userId}/friend", Access.Signed, profiles::removeFriend),
        Route(PATCH, "me", Access.Signed, profiles::updateMe),
        Route(PUT, "me/note", Access.Signed, profiles::setNote),
        Route(PUT, "me/social-links", Access.Signed, profiles::updateSocialLinks),
        Route(PUT, "me/social-order", Access.Signed, profiles::updateSocialOrder),
        Route(PUT, "me/favorite-games", Access.Signed, profiles::updateFavoriteGames),
        Route(PUT, "me/profile-layout", Access.Signed, profiles::updateProfileLayout),
        Route(GET, "users/{userId}/showcase", Access.Signed, profiles::showcase),
        Route(PUT, "me/showcase", Access.Signed, profiles::setShowcaseMode),
        Route(GET, "users/{userId}/gifts", Access.Signed, profiles::gifts),
        Route(POST, "gifts/{giftId}/sell", Access.Signed, profiles::sellGift),
        Route(PUT, "gifts/{giftId}/hidden", Access.Signed, profiles::setGiftHidden),
        Route(GET, "direct-chats", Access.Signed, direct::chats),
        Route(GET, "direct-chats/{userId}/partner", Access.Signed, direct::partner),
        Route(GET, "direct-chats/{userId}/messages", Access.Signed, direct::messages),
        Route(POST, "direct-chats/{userId}/messages", Access.Signed, direct::send),
        Route(PATCH, "direct-chats/{userId}/messages/{messageId}", Access.Signed, direct::edit),
        Route(PUT, "direct-chats/{userId}/messages/{messageId}/reaction", Access.Signed, direct::react),
        Route(DELETE, "direct-chats/{userId}/messages/{messageId}/reaction", Access.Signed, direct::unreact),
        Route(POST, "direct-chats/{userId}/messages/delete", Access.Signed, direct::delete),
        Route(POST, "direct-chats/{userId}/read", Access.Signed, direct::read),
        Route(POST, "direct-chats/{userId}/typing", Access.Signed, direct::typing),
        Route(GET, "me/contact-names", Access.Signed, direct::contactNames),
        Route(PUT, "me/contact-names/{userId}", Access.Signed, direct::setContactName),
        Route(GET, "me/block-relations", Access.Signed, direct::blockRelations),
        Route(DELETE, "users/{userId}/block", Access.Signed, direct::unblock),
        Route(GET, "communities/{communityId}/voice", Access.Signed, voice::channels),
        Route(POST, "communities/{communityId}/voice", Access.Signed, voice::create),
        Route(PATCH, "communities/{communityId}/voice/{channelId}", Access.Signed, voice::update),
        Route(DELETE, "communities/{communityId}/voice/{channelId}", Access.Signed, voice::delete),
        Route(POST, "communities/{communityId}/voice/{channelId}/join", Access.Signed, voice::join),
        Route(POST, "communities/{communityId}/voice/{channelId}/members/{userId}/mute", Access.Signed, voice::serverMute),
        Route(DELETE, "communities/{communityId}/voice/{channelId}/members/{userId}", Access.Signed, voice::disconnect),
        Route(GET, "communities/{communityId}/voice/bans", Access.Signed, voice::bans),
        Route(POST, "communities/{communityId}/voice/bans", Access.Signed, voice::ban),
        Route(DELETE, "communities/{communityId}/voice/bans/{banId}", Access.Signed, voice::unban),
        Route(POST, "voice/leave", Access.Signed, voice::leave),
        Route(POST, "voice/heartbeat", Access.Signed, voice::heartbeat),
        Route(POST, "voice/state", Access.Signed, voice::state),
        Route(POST, "voice/sessions/{sessionKey}/publish", Access.Signed, voice::publish),
        Route(POST, "voice/sessions/{sessionKey}/listen/{targetKey}", Access.Signed, voice::listen),
        Route(POST, "voice/sessions/{sessionKey}/screen", Access.Signed, voice::shareScreen),
        Route(DELETE, "voice/sessions/{sessionKey}/screen", Access.Signed, voice::stopScreen),
        Route(POST, "voice/sessions/{sessionKey}/watch/{targetKey}", Access.Signed, voice::watch),
        Route(PUT, "direct-chats/{userId}/messages/{messageId}/pin", Access.Signed, chatMedia::pin),
        Route(DELETE, "direct-chats/{userId}/messages/{messageId}/pin", Access.Signed, chatMedia::unpin),
        Route(POST, "direct-chats/{userId}/messages/forward", Access.Signed, chatMedia::forward),
        Route(GET, "direct-chats/{userId}/media", Access.Signed, chatMedia::media),
        Route(GET, "gifs/trending", Access.Signed, chatMedia::gifTrending),
        Route(GET, "gifs/search", Access.Signed, chatMedia::gifSearch),
        Route(GET, "gifs/categories", Access.Signed, chatMedia::gifCategories),
        Route(POST, "gifs/import", Access.Signed, chatMedia::importGif),
        Route(GET, "calls/history", Access.Signed, chatMedia::callHistory),
        Route(GET, "community-chats", Access.Signed, communities::chats),
        Route(GET, "communities", Access.Signed, communities::list),
        Route(POST, "communities", Access.Signed, communities::create),
        Route(GET, "communities/by-username/{username}", Access.Signed, communities::byUsername),
        Route(GET, "communities/{communityId}", Access.Signed, communities::get),
        Route(PUT, "communities/{communityId}/membership", Access.Signed, communities::join),
        Route(DELETE, "communities/{communityId}/membership", Access.Signed, communities::leave),
        Route(GET, "users/{userId}/common-communities", Access.Signed, communities::common),
        Route(POST, "communities/{communityId}/join-requests", Access.Signed, communities::requestJoin),
        Route(DELETE, "communities/{communityId}/join-requests", Access.Signed, communities::cancelRequest),
        Route(GET, "communities/{communityId}/join-requests/list", Access.Signed, communities::joinRequests),
        Route(PUT, "communities/{communityId}/join-requests/{userId}", Access.Signed, communities::decideRequest),
        Route(GET, "communities/{communityId}/invites", Access.Signed, communities::invites),
        Route(POST, "communities/{communityId}/invites", Access.Signed, communities::createInvite),
        Route(PATCH, "communities/{communityId}/invites/{inviteId}", Access.Signed, communities::updateInvite),
        Route(DELETE, "communities/{communityId}/invites/{inviteId}", Access.Signed, communities::deleteInvite),
        Route(GET, "community-invites/{code}", Access.Signed, communities::invitePreview),
        Route(POST, "community-invites/{code}/accept", Access.Signed, communities::acceptInvite),
        Route(GET, "communities/{communityId}/messages", Access.Signed, communities::messages),
        Route(POST, "communities/{communityId}/messages", Access.Signed, communities::send),
        Route(POST, "communities/{communityId}/messages/forward", Access.Signed, communities::forward),
        Route(POST, "communities/{communityId}/messages/delete", Access.Signed, communities::deleteMessages),
        Route(DELETE, "communities/{communityId}/messages/{messageId}", Access.Signed, communities::deleteMessage),
        Route(PUT, "communities/{communityId}/messages/{messageId}/reaction", Access.Signed, communities::react),
        Route(PUT, "communities/{communityId}/messages/{messageId}/pin", Access.Signed, communities::pin),
        Route(DELETE, "communities/{communityId}/messages/{messageId}/pin", Access.Signed, communities::unpin),
        Route(GET, "communities/{communityId}/topics", Access.Signed, communities::topics),
        Route(POST, "communities/{communityId}/topics", Access.Signed, communities::createTopic),
        Route(PUT, "communities/{communityId}/topics/{topicId}", Access.Signed, communities::updateTopic),
        Route(DELETE, "communities/{communityId}/topics/{topicId}", Access.Signed, communities::deleteTopic),
        Route(GET, "communities/{communityId}/members", Access.Signed, communities::members),
        Route(PUT, "communities/{communityId}/members/{userId}", Access.Signed, communities::add),
        Route(DELETE, "communities/{communityId}/members/{userId}", Access.Signed, communities::kick),
        Route(PUT, "communities/{communityId}/members/{userId}/role", Access.Signed, communities::setRole),
        Route(PUT, "communities/{communityId}/members/{userId}/ban", Access.Signed, communities::ban),
        Route(DELETE, "communities/{communityId}/members/{userId}/ban", Access.Signed, communities::unban),
        Route(PUT, "communities/{communityId}/members/{userId}/mute", Access.Signed, communities::mute),
        Route(GET, "communities/{communityId}/bans", Access.Signed, communities::bans),
        Route(PUT, "communities/{communityId}/profile", Access.Signed, communities::updateProfile),
        Route(PUT, "communities/{communityId}/permissions", Access.Signed, communities::setPermissions),
        Route(GET, "communities/{communityId}/roles", Access.Signed, communities::roles),
        Route(POST, "communities/{communityId}/roles", Access.Signed, communities::createRole),
        Route(PUT, "communities/{communityId}/roles/order", Access.Signed, communities::reorderRoles),
        Route(PUT, "communities/{communityId}/roles/{roleId}", Access.Signed, communities::updateRole),
        Route(DELETE, "communities/{communityId}/roles/{roleId}", Access.Signed, communities::deleteRole),
        Route(PUT, "communities/{communityId}/members/{userId}/custom-role", Access.Signed, communities::setCustomRole),
        Route(GET, "communities/{communityId}/automod", Access.Signed, communities::automod),
        Route(PUT, "communities/{communityId}/automod", Access.Signed, communities::setAutomod),
        Route(GET, "communities/{communityId}/automod/log", Access.Signed, communities::automodLog),
        Route(GET, "communities/{communityId}/reports", Access.Signed, communities::reports),
        Route(PATCH, "communities/{communityId}/reports/{reportId}", Access.Signed, communities::reviewReport),
        Route(GET, "communities/{communityId}/events", Access.Signed, communities::events),
        Route(POST, "communities/{communityId}/events", Access.Signed, communities::createEvent),
        Route(PUT, "communities/{communityId}/events/{eventId}", Access.Signed, communities::updateEvent),
        Route(DELETE, "communities/{communityId}/events/{eventId}", Access.Signed, communities::deleteEvent),
        Route(PUT, "communities/{communityId}/events/{eventId}/going", Access.Signed, communities::setGoing),
        Route(GET, "communities/{communityId}/events/{eventId}/going", Access.Signed, communities::goers),
        Route(GET, "me/community-events", Access.Signed, communities::myEvents),
        Route(GET, "communities/{communityId}/posts", Access.Signed, communities::channel),
        Route(DELETE, "communities/{communityId}/posts/{postId}", Access.Signed, communities::deleteChannelPost),
    )

    fun dispatch(route: Route, ctx: Context) {
        ctx.attribute(HANDLED, true)
        try {
            val result = synchronized(store) {
                val caller = bearer(ctx.header("Authorization"))
                if (route.access == Access.Signed && caller == null) {
                    throw ApiError(401, "unauthorized", "Sign in again")
                }
                // A frozen account may still read itself and its freeze and appeal it; nothing else.
                if (caller != null && route.access == Access.Signed && (route.method to route.path) !in FROZEN_OPEN && Json.isFrozen(caller.user, Instant.now())) {
                    throw ApiError(403, "account_frozen", "The account is frozen")
                }
                // Every account whose coins the call changed hears its new balance.
                val balances = store.users.associateWith { it.coins }
                route.handler(Call(ctx, store, hub, log, caller, accessTokenSeconds)).also {
                    balances.forEach { (user, coins) -> if (user.coins != coins) hub.emit(user.id, mapOf("type" to "wallet_changed", "pickleCoins" to user.coins)) }
                }
            }
            when (result) {
                Unit -> ctx.status(204)
                is Upload -> ctx.contentType(result.contentType).result(result.bytes)
                is SdpAnswer -> ctx.contentType("application/sdp").result(result.sdp)
                else -> ctx.sendJson(200, mapOf("data" to result))
            }
        } catch (error: ApiError) {
            ctx.sendJson(error.status, errorBody(error))
        } catch (error: Exception) {
            log.add("${ctx.method()} ${ctx.path()} failed: $error")
            ctx.sendJson(500, errorBody(ApiError(500, "internal_error", error.toString())))
        }
    }

    /** Closes what outlives a request: the voice server's media. */
    fun stop() = voice.stop()

    fun notFound(ctx: Context) {
        log.add("no such endpoint: ${ctx.method()} ${ctx.path()}")
        ctx.sendJson(404, errorBody(ApiError(404, "not_found", "No such endpoint: ${ctx.method()} ${ctx.path()}")))
    }

    /** The account behind a socket's Authorization header, as for any signed call. */
    fun socketUser(authorization: String?): Caller? = synchronized(store) { bearer(authorization) }

    /** A valid, unexpired token of a session that is still open. */
    private fun bearer(authorization: String?): Caller? {
        val token = authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val claims = Secrets.verifyAccessToken(token) ?: return null
        val session = store.sessions[claims.sessionId]?.takeIf { it.userId == claims.userId } ?: return null
        val user = store.user(claims.userId) ?: return null
        return Caller(user, session)
    }

    /**
     * The error object also repeats the details at its own level, where AuthRepository reads
     * `attempts`, `maxAttempts`, `lockedUntil`, `challengeToken` and the ban fields.
     */
    private fun errorBody(error: ApiError): Map<String, Any?> = mapOf(
        "error" to error.details + mapOf("code" to error.code, "message" to error.message, "details" to error.details),
    )

    companion object {
        const val HANDLED = "stand-in.handled"
        private val FROZEN_OPEN = setOf(GET to "me", GET to "me/freeze", POST to "me/freeze/appeal")
    }
}

internal class Caller(val user: User, val session: Session)

/** One request as a handler sees it: the caller, the parsed body, the parameters and the store. */
internal class Call(
    private val ctx: Context,
    val store: Store,
    val hub: Hub,
    val log: StandInLog,
    val caller: Caller?,
    val accessTokenSeconds: Long,
) {
    val now: Instant = Instant.now()

    /** This server's address as the caller reached it. */
    val origin: String get() = "http://${ctx.host()}/"

    val me: User get() = caller?.user ?: throw ApiError(401, "unauthorized", "Sign in again")

    val body: JsonObject by lazy {
        val text = ctx.body()
        if (text.isBlank()) {
            JsonObject()
        } else {
            runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw ApiError(400, "invalid_json", "The body is not a JSON object") }
        }
    }

    fun string(name: String): String = optString(name) ?: throw missing(name)

    fun optString(name: String): String? = body[name]?.takeIf(JsonElement::isJsonPrimitive)?.asString

    fun bool(name: String, default: Boolean = false): Boolean =
        body[name]?.takeIf(JsonElement::isJsonPrimitive)?.let { runCatching { it.asBoolean }.getOrNull() } ?: default

    /** The raw body, for a request that carries no JSON (an SDP offer). */
    val text: String get() = ctx.body()

    fun header(name: String): String? = ctx.header(name)


    val ip: String get() = ctx.ip()

    fun query(name: String): String? = ctx.queryParam(name)?.takeIf { it.isNotEmpty() }

    fun queryInt(name: String, default: Int): Int =
        query(name)?.let { it.toIntOrNull() ?: throw notANumber(name) } ?: default

    fun queryLong(name: String): Long? = query(name)?.let { it.toLongOrNull() ?: throw notANumber(name) }

    fun path(name: String): String = ctx.pathParam(name)

    fun pathLong(name: String): Long =
        path(name).toLongOrNull() ?: throw ApiError(400, "invalid_id", "$name must be a number")

    /** A multipart request's text part and file part. */
    fun formParam(name: String): String? = ctx.formParam(name)

    fun uploadedFile(name: String): UploadedFile? = ctx.uploadedFile(name)

    private fun missing(name: String) = ApiError(400, "validation_error", "$name is required", mapOf("field" to name))

    private fun notANumber(name: String) = ApiError(400, "validation_error", "$name must be a number")
}
