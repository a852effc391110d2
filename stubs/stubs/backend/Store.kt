package stubs.backend

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/** One account. Counters and flags the client reads are kept here; the rest is derived. */
internal class User(
    val id: String,
    var email: String,
    var username: String,
    var displayName: String,
    var passwordHash: String,
    var avatarId: String,
    var coverId: String,
    var birthDate: String,
    var countryCode: String,
    var languageCode: String,
    var role: String,
    val createdAt: Instant,
) {
    var bio = ""
    var profileNote = ""
    val socialLinks = linkedMapOf<String, String>()
    var socialOrder = emptyList<String>()
    var avatarFrameId = "pickle_neon"
    var coins = 0
    var levelXp = 0
    var rewardNotifications = true
    var activeGame = ""
    var activeGameSince: Instant? = null

    /** Second factor: set when turned on; a code from [totpSecret] and/or approval from a signed-in device. */
    var twoFactorEnabledAt: Instant? = null
    var totpSecret: ByteArray? = null
    var approvalEnabled = true
    var twoFactorRequired = false
    var recoveryAvailableAt: Instant? = null
    val backupCodes = mutableSetOf<String>()
    var freeze: Freeze? = null
    var ban: Ban? = null

    /** Profile: favourite games and the saved section layout (blocks, columns, theme). */
    var favoriteGames = emptyList<String>()
    var profileLayout = emptyMap<String, Any?>()
    var showcaseMode = "steam"

    /** Shop and rewards: what the account wears and who invited it. */
    var profileEffectId = ""
    var streamFrameId = ""
    var equippedTitle = ""
    var referredBy: String? = null
    /** Two-step settings: the app secret shown by setup until a code over it turns it on. */
    var pendingTotpSecret: ByteArray? = null
}

internal class Freeze(val id: Long, val reason: String, val until: Instant?, val createdAt: Instant) {
    var appealStatus = "none"
    var appealText = ""
}

internal class Ban(val reason: String, val until: Instant?, val appealToken: String, val appealDeadline: Instant) {
    var appealStatus = "none"
    var appealText = ""

    /** The id moderators decide an appeal by. */
    val id: Long = ids.incrementAndGet()

    private companion object {
        val ids = AtomicLong(0)
    }
}

/** A signed-in device: its refresh token is single-use and rotates on every refresh. */
internal class Session(val id: String, val userId: String, var refreshToken: String, val device: Map<String, String?> = emptyMap())

internal enum class CodePurpose { Register, Reset }

internal class EmailCode(val email: String, val code: String, val sentAt: Instant, val expiresAt: Instant) {
    var wrongTries = 0
    var verifiedAt: Instant? = null
}

internal class ResetGrant(val email: String, val expiresAt: Instant)

/** A sign-in waiting for its second factor; [device] says where it comes from, for approval. */
internal class Challenge(
    val token: String,
    val id: String,
    val userId: String,
    val device: Map<String, String?>,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var wrongTries = 0

    /** "approved" or "denied" by a signed-in device; null while undecided. */
    var decision: String? = null
}

internal class Trust(val userId: String, val expiresAt: Instant)

internal class PostRecord(val id: Long, val authorId: String, var text: String, val createdAt: Instant) {
    val likedBy = mutableSetOf<String>()
    val viewedBy = mutableSetOf<String>()
    var pinned = false
    var poll: PollRecord? = null
    var mediaIds = emptyList<String>()

    /** The community whose channel it is on; null for a post in the author's own name. */
    var communityId: Long? = null
}

/** A post's poll: options by id, and each voter's chosen option. */
internal class PollRecord(val id: Long, val question: String, val options: List<Pair<Long, String>>) {
    val votes = mutableMapOf<String, Long>()
}

internal class CommentRecord(
    val id: Long,
    val postId: Long,
    val authorId: String,
    val text: String,
    val replyToCommentId: Long?,
    val createdAt: Instant,
) {
    var mediaId: String? = null
    var pinned = false
    val likedBy = mutableSetOf<String>()
    val dislikedBy = mutableSetOf<String>()
}

internal class StreamRecord(
    val id: Long,
    val authorId: String,
    val title: String,
    val description: String,
    val category: String,
    val startedAt: Instant,
) {
    var status = "live"
    var endedAt: Instant? = null
    val viewers = mutableSetOf<String>()
    val chat = mutableListOf<StreamChatRecord>()
    val likedBy = mutableSetOf<String>()
    var pinnedLineId: Long? = null

    // Going live from the program: what the start request set, the ingest and the reminders.
    var sourceType = "external"
    var quality = "auto"
    var microphoneEnabled = false
    var orientation = "landscape"
    var scheduledAt: Instant? = null
    var isPaused = false
    var chatSlowSeconds = 0
    var chatFollowersOnly = false
    var ingestStatus = "waiting"
    var ingest: StreamIngest? = null
    val remindedBy = mutableSetOf<String>()
    var coinsEarned = 0L
    val gifts = mutableListOf<StreamGiftRecord>()
    var poll: StreamPollRecord? = null

    /** Muted viewers and until when. */
    val mutedUntil = mutableMapOf<String, Instant>()
    var costreamId = 0L
    var partnerStreamId: Long? = null
    var costreamHost = false

    /** The host's own upload shown as the stream's cover; empty for the automatic one. */
    var coverMediaId = ""
}

internal class GiftItem(val code: String, val price: Int, val nameRu: String, val nameEn: String, val nameDe: String)

internal class StreamGiftRecord(val id: Long, val senderId: String, val code: String, val amount: Int, val createdAt: Instant)

internal class StreamPollRecord(val id: Long, val question: String, val options: List<String>, val endsAt: Instant) {
    var closed = false

    /** The option each voter chose. */
    val votes = mutableMapOf<String, Int>()
}

internal class CostreamGameRecord(
    val id: Long,
    val costreamId: Long,
    val kind: String,
    val startedBy: String,
    val leftStreamId: Long,
    val rightStreamId: Long,
    val durationSeconds: Int,
    val createdAt: Instant,
) {
    val proposalExpiresAt: Instant = createdAt.plusSeconds(60)
    var status = "pending"
    var startedAt: Instant? = null
    var finishedAt: Instant? = null
    var winnerStreamId: Long? = null
    var position = 0

    /** When each watcher last pulled. */
    val lastVotes = mutableMapOf<String, Instant>()
}

internal class PlatformLink(val account: String) {
    var enabled = false
}

internal class CostreamRequestRecord(val id: Long, val streamId: Long, val fromStreamId: Long, val fromUserId: String, val createdAt: Instant)

internal class StreamChatRecord(
    val id: Long,
    val streamId: Long,
    val authorId: String,
    val text: String,
    val replyToExternalId: String,
    val replyToAuthorUsername: String,
    val replyToText: String,
    val createdAt: Instant,
)

internal class Announcement(
    val id: Long,
    val title: String,
    val text: String,
    val buttonText: String,
    val buttonUrl: String,
    val createdAt: Instant,
) {
    val dismissedBy = mutableSetOf<String>()
}

internal class NotificationRecord(
    val id: Long,
    val userId: String,
    val type: String,
    val category: String,
    val entityId: String?,
    val actorId: String?,
    val payload: Map<String, Any?>,
    val createdAt: Instant,
) {
    var readAt: Instant? = null
}

internal class HashtagRecord(val name: String, val ownerId: String, val createdAt: Instant) {
    val subscribers = mutableSetOf<String>()
}

internal class ReportRecord(
    val id: Long,
    val reporterId: String,
    val targetType: String,
    val targetId: String,
    val reasons: List<String>,
    val comment: String,
    val createdAt: Instant,
) {
    var status = "pending"
    var resolutionNote = ""
    var reviewerId: String? = null
}

internal class FriendRequest(val id: Long, val fromId: String, val toId: String)

internal class StatusRecord(val text: String, val updatedAt: Instant, val expiresAt: Instant)

internal class CallRecord(val id: Long, val callerId: String, val calleeId: String, val startedAt: Instant) {
    var state = "ringing"
    var reason: String? = null
    var answeredAt: Instant? = null

    /** Each side's last heartbeat, by user id. */
    val links = mutableMapOf<String, CallLink>()
}

internal class CallLink(val link: String, val media: String, val muted: Boolean, val deafened: Boolean)

/** A direct message between [senderId] and [recipientId]; [hiddenFor] holds who deleted it for themselves. */
internal class DirectRecord(
    val id: Long,
    val conversationId: Long,
    val senderId: String,
    val recipientId: String,
    val clientId: String,
    val mediaId: String?,
    val replyToId: Long?,
    val createdAt: Instant,
) {
    var text = ""
    var editedAt: Instant? = null
    val reactions = mutableMapOf<String, String>()
    val hiddenFor = mutableSetOf<String>()
    /** The original sender of a forwarded message. */
    var forwardedFromId: String? = null
    /** The world a world invite names; whether it is still open is read when the message is sent out. */
    var worldInvite: Map<String, Any?>? = null
}

internal class Picture(val id: String, val url: String)

internal class StickerPack(val id: String, val name: String, val stickers: List<Picture>)

/** An avatar frame the shop sells; a frame priced 0 is everyone's from the start. */
internal class ShopFrame(
    val id: String,
    val nameRu: String,
    val nameEn: String,
    val nameDe: String,
    val category: String,
    val price: Int,
)

/** A catalogue game: one name unless it has its own Russian and German names. */
internal class CatalogGame(val id: String, val nameEn: String, val color: String, val badge: String, val nameRu: String = nameEn, val nameDe: String = nameEn)

/**
 * Everything the stand-in knows, in memory only. Handlers run one at a time under this object's
 * lock (see [Routes]), so the collections need no locking of their own.
 */
internal class Store(
    /** Roles named at start, keyed by lower-case username (without @) or e-mail. */
    val staff: Map<String, String>,
) {
    private val ids = AtomicLong(0)

    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Session>()
    val codes = mutableMapOf<Pair<CodePurpose, String>, EmailCode>()
    val resetGrants = mutableMapOf<String, ResetGrant>()
    /** Step-up tokens from a verified password: token to (user id, expiry). */
    val stepUps = mutableMapOf<String, Pair<String, Instant>>()
    val challenges = mutableMapOf<String, Challenge>()
    val trusts = mutableMapOf<String, Trust>()
    val failedLogins = mutableMapOf<String, Int>()
    val lockedUntil = mutableMapOf<String, Instant>()

    /** follower id to followed id. */
    val follows = mutableSetOf<Pair<String, String>>()

    /** Friend pairs, stored with the smaller id first. */
    val friendships = mutableSetOf<Pair<String, String>>()
    val friendRequests = mutableListOf<FriendRequest>()

    /** liker id to liked profile id. */
    val profileLikes = mutableSetOf<Pair<String, String>>()

    /** blocker id to blocked id. */
    val blocks = mutableSetOf<Pair<String, String>>()
    val statuses = mutableMapOf<String, StatusRecord>()
    val posts = mutableListOf<PostRecord>()
    val comments = mutableListOf<CommentRecord>()
    val streams = mutableListOf<StreamRecord>()
    val announcements = mutableListOf<Announcement>()
    val notifications = mutableListOf<NotificationRecord>()
    val hashtags = mutableListOf<HashtagRecord>()
    val reports = mutableListOf<ReportRecord>()
    val calls = mutableListOf<CallRecord>()
    val directMessages = mutableListOf<DirectRecord>()

    /** Conversation ids by user pair, stored with the smaller id first. */
    val conversations = mutableMapOf<Pair<String, String>, Long>()

    /** The last message each reader has read, by conversation id and reader id. */
    val directReads = mutableMapOf<Pair<Long, String>, Long>()

    /** Two sticker packs; a sticker's art is the stand-in's own placeholder `art/stickers/{pack}.{id}.png`. */
    val stickerPacks = mutableListOf(
        StickerPack("cats", "Cats", listOf("wave", "sleep", "jump").map { Picture(it, "art/stickers/cats.$it.png") }),
        StickerPack("pickles", "Pickles", listOf("hi", "yes", "no").map { Picture(it, "art/stickers/pickles.$it.png") }),
    )
    val defaultAvatars = mutableListOf<Picture>()
    val defaultCovers = mutableListOf<Picture>()
    val worlds = mutableListOf<WorldRecord>()
    val globalServers = mutableListOf<GlobalServerRecord>()
    val worldAlerts = mutableListOf<WorldAlertRecord>()

    /** Coins paid on each day of the daily-reward cycle; its length is the cycle. */
    val rewardCoins: List<Int> = List(30) { day -> 5 * (1 + day / 7) + if ((day + 1) % 7 == 0) 20 else 0 }

    /** The avatar frames the shop sells. */
    val shopFrames = listOf(
        ShopFrame("pickle_neon", "Неон", "Neon", "Neon", "basic", 0),
        ShopFrame("gold_ring", "Золотое кольцо", "Gold ring", "Goldring", "basic", 100),
        ShopFrame("star_crown", "Звёздная корона", "Star crown", "Sternenkrone", "premium", 500),
    )

    /** Frame ids each user has bought. */
    val ownedFrames = mutableMapOf<String, MutableSet<String>>()

    /** Days of the current cycle each user has claimed. */
    val rewardClaims = mutableMapOf<String, MutableSet<Int>>()

    fun nextId(): Long = ids.incrementAndGet()

    fun newUserId(): String = UUID.randomUUID().toString()

    fun user(id: String): User? = users.firstOrNull { it.id == id }

    fun userByEmail(email: String): User? = users.firstOrNull { it.email == email }

    fun userByUsername(username: String): User? = users.firstOrNull { handleKey(it.username) == handleKey(username) }

    /** Login accepts the e-mail or the username. */
    fun userByLogin(login: String): User? = userByEmail(login) ?: userByUsername(login)

    fun roleFor(email: String, username: String): String =
        staff[handleKey(username)] ?: staff[email.lowercase()] ?: "user"

    fun isFollowing(followerId: String, followedId: String): Boolean = (followerId to followedId) in follows

    fun friendIds(userId: String): List<String> =
        friendships.mapNotNull { (a, b) -> if (a == userId) b else if (b == userId) a else null }

    fun userPosts(userId: String): List<PostRecord> = posts.filter { it.authorId == userId }

    /** Profile effects and stream frames the shop sells, and what each user has bought. */
    val shopEffects = listOf(
        ShopFrame("aurora", "Сияние", "Aurora", "Polarlicht", "basic", 120),
        ShopFrame("fireflies", "Светлячки", "Fireflies", "Glühwürmchen", "basic", 300),
        ShopFrame("nebula", "Туманность", "Nebula", "Nebel", "premium", 800),
    )
    val ownedEffects = mutableMapOf<String, MutableSet<String>>()
    val streamFrames = listOf(
        ShopFrame("neon_edge", "Неоновый край", "Neon edge", "Neonrand", "basic", 200),
        ShopFrame("pixel_border", "Пиксельная рамка", "Pixel border", "Pixelrahmen", "premium", 400),
    )
    val ownedStreamFrames = mutableMapOf<String, MutableSet<String>>()

    /** Gifts one can send, and the gifts received and held until cashed out or sold. */
    // Live streams: the gift shop, viewers hosts blocked (host id to viewer id), costreams.
    val giftShop = listOf(
        GiftItem("heart", 10, "Сердце", "Heart", "Herz"),
        GiftItem("pickle", 50, "Огурец", "Pickle", "Gurke"),
        GiftItem("crown", 500, "Корона", "Crown", "Krone"),
    )
    val giftCommissionPercent = 13
    val receivedGifts = mutableListOf<ReceivedGift>()
    val giftsSent = mutableMapOf<String, Int>()
    val directGifts = mutableMapOf<Long, Map<String, Any?>>()

    /** Missions: the pool, each user's place in it, visits, claims and the day of the free reroll. */
    val missionPool = listOf(
        MissionKind("daily_reward", "auto", 1, 10, ""),
        MissionKind("write_post", "auto", 1, 15, ""),
        MissionKind("visit_site", "visit", 1, 5, "https://example.com/"),
        MissionKind("follow_someone", "auto", 1, 10, ""),
        MissionKind("like_profile", "auto", 1, 10, ""),
        MissionKind("send_gift", "auto", 1, 20, ""),
        MissionKind("watch_minutes", "auto", 10, 20, ""),
    )
    val missionOffset = mutableMapOf<String, Int>()
    val visitedMissions = mutableMapOf<String, MutableSet<String>>()
    val claimedMissions = mutableMapOf<String, MutableSet<String>>()
    val freeRerollDay = mutableMapOf<String, java.time.LocalDate>()

    /** Stream watch time each user has reported, and when each (user, stream) last reported. */
    val watchSeconds = mutableMapOf<String, Long>()
    val watchReports = mutableMapOf<Pair<String, Long>, Instant>()
    val rerollCost = 50

    /** Level rewards opened, achievement unlocks and referral codes (user id to code). */
    val openedLevelRewards = mutableMapOf<String, MutableSet<Int>>()
    val achievementUnlocks = mutableListOf<UnlockRecord>()
    val referralCodes = mutableMapOf<String, String>()
    // Direct-chat media: uploaded files by media id, and each conversation's pinned message ids.
    val media = mutableMapOf<String, MediaRecord>()
    val directPins = mutableMapOf<Long, MutableList<Long>>()

    /** Contact names by (owner id, named account id). */
    val contactNames = mutableMapOf<Pair<String, String>, String>()
    val streamBlocks = mutableSetOf<Pair<String, String>>()
    val costreamOpen = mutableSetOf<String>()
    val costreamRequests = mutableListOf<CostreamRequestRecord>()

    /** Restream platform accounts by user id and platform. */
    val platformLinks = mutableMapOf<Pair<String, String>, PlatformLink>()
    val costreamGames = mutableListOf<CostreamGameRecord>()
    /** Direct uploads by media key. */
    val uploads = mutableMapOf<String, Upload>()

    val content = mutableListOf<ContentRecord>()

    /** The world tunnels' sockets, by room. */
    val tunnels = WorldTunnels()
    /** Connected services: Discord webhooks by user id, Steam links by (user id, service) and browser sign-ins by state. */
    val discordWebhooks = mutableMapOf<String, DiscordWebhook>()
    val serviceLinks = mutableMapOf<Pair<String, String>, String>()
    val serviceSignIns = mutableMapOf<String, Pair<String, String>>()
    val securityEvents = mutableListOf<SecurityEventRecord>()

    /** Moderation: punishments given, and those still in force (bans, freezes, stream and world bans). */
    val punishments = mutableListOf<PunishmentRecord>()

    fun activePunishments(now: Instant): List<PunishmentRecord> = punishments.filter {
        it.reversedAt == null && it.kind in setOf("ban", "freeze", "stream_ban", "world_ban") && (it.until == null || it.until.isAfter(now))
    }

    /** Marks [userId]'s punishments of [kind] still in force as lifted at [now]. */
    fun liftPunishments(userId: String, kind: String, now: Instant) =
        activePunishments(now).filter { it.userId == userId && it.kind == kind }.forEach { it.reversedAt = now }

    /** Moderation: banned usernames. */
    val bannedUsernames = mutableListOf<BannedUsername>()

    companion object {
        /** Usernames are compared without the leading @ and case-insensitively. */
        fun handleKey(username: String): String = username.trim().removePrefix("@").lowercase()
    }

    val communities = mutableListOf<CommunityRecord>()
    val communityMessages = mutableListOf<CommunityMessageRecord>()

    fun community(id: Long): CommunityRecord? = communities.firstOrNull { it.id == id }

    /** Voice rooms: channels by community id, open voice sessions by key, and bans. */
    val voiceChannels = mutableMapOf<Long, MutableList<VoiceChannelRecord>>()
    val voiceSessions = mutableMapOf<String, VoiceSessionRecord>()
    val voiceBans = mutableListOf<VoiceBanRecord>()

    /** Who each host banned from their worlds, by host id. */
    val worldBans = mutableMapOf<String, MutableSet<String>>()

    /** The games streams and profiles name: the ids the client's game detection reports, and "other". */
    val games = listOf(
        CatalogGame("minecraft", "Minecraft", "#5B8731", "MC"),
        CatalogGame("roblox", "Roblox", "#E2231A", "RB"),
        CatalogGame("fortnite", "Fortnite", "#7B2FBE", "FN"),
        CatalogGame("pubg", "PUBG", "#F2A900", "PB"),
        CatalogGame("cs2", "Counter-Strike 2", "#DE9B35", "CS"),
        CatalogGame("valorant", "Valorant", "#FF4655", "VL"),
        CatalogGame("dota2", "Dota 2", "#A72714", "D2"),
        CatalogGame("gta5", "GTA V", "#2E7D32", "GT"),
        CatalogGame("apex", "Apex Legends", "#CD3333", "AL"),
        CatalogGame("lol", "League of Legends", "#C89B3C", "LL"),
        CatalogGame("rust", "Rust", "#CE422B", "RS"),
        CatalogGame("terraria", "Terraria", "#2E86C1", "TR"),
        CatalogGame("rocket_league", "Rocket League", "#0C7BDC", "RL"),
        CatalogGame("overwatch", "Overwatch", "#F99E1A", "OW"),
        CatalogGame("genshin", "Genshin Impact", "#4FA3D1", "GI"),
        CatalogGame("among_us", "Among Us", "#C51111", "AU"),
        CatalogGame("other", "Other", "#6D5BD0", "?", "Другое", "Andere"),
    )

    init {
        // Default avatars and covers: placeholder art under `art/`, served where the client looks for a default id's asset.
        repeat(6) { defaultAvatars += Picture("avatar_default_${it + 1}", "api/v1/packs/assets/avatars/avatar_default_${it + 1}.webp") }
        repeat(4) { defaultCovers += Picture("cover_default_${it + 1}", "api/v1/packs/assets/covers/cover_default_${it + 1}.webp") }
    }
}

/** A community: its members by user id with their role, join requests, bans, topics and invite links. */
internal class CommunityRecord(val id: Long, val ownerId: String, var name: String, var username: String, val createdAt: Instant) {
    var description = ""
    var rules = ""
    var color = ""
    var isPrivate = false
    var showDescription = true
    var showRules = true
    var slowModeSeconds = 0

    /** The uploaded keys of its picture and banner; null for none. */
    var avatarId: String? = null
    var bannerId: String? = null

    /** What a plain member may do, as CommunityPermissions names it. */
    val memberRights = linkedMapOf(
        "sendText" to true, "sendPhotos" to true, "sendVideos" to true, "sendGifs" to true, "sendVoice" to true,
        "addMembers" to false, "pinMessages" to false, "editProfile" to false, "voiceJoin" to true, "voiceSpeak" to true,
    )
    val members = linkedMapOf<String, CommunityMemberRecord>()
    val requests = linkedMapOf<String, Instant>()
    val bans = linkedMapOf<String, Pair<String, Instant>>()
    val topics = mutableListOf<CommunityTopicRecord>()
    val invites = mutableListOf<CommunityInviteRecord>()

    /** The last message id each member has seen, per topic (null = general). */
    val reads = mutableMapOf<Pair<String, Long?>, Long>()

    /** When each member last wrote, per topic, for slow mode. */
    val lastSent = mutableMapOf<Pair<String, Long?>, Instant>()
    val roles = mutableListOf<CommunityRoleRecord>()
    val events = mutableListOf<CommunityEventRecord>()

    /** The channel: ids of feed posts made in the community's name, oldest first. */
    val posts = mutableListOf<Long>()

    /** The automoderation settings as the client last saved them; null until then. */
    var automod: com.google.gson.JsonObject? = null
    val automodLog = mutableListOf<Map<String, Any?>>()
}

internal class CommunityEventRecord(val id: Long, val createdBy: String, var title: String, var startsAt: Instant) {
    var description = ""
    var place: com.google.gson.JsonElement? = null
    val going = linkedSetOf<String>()
}

internal class CommunityRoleRecord(val id: Long, var name: String, var color: String, var icon: String, var permissions: List<String>) {
    var position = 0
}

internal class CommunityMemberRecord(val userId: String, var role: String, val joinedAt: Instant) {
    var mutedUntil: Instant? = null
    var roleId: Long? = null
}

internal class CommunityTopicRecord(val id: Long, var name: String, var position: Int) {
    var icon = ""
    var color = ""
    var readOnly = false
    var slowModeSeconds = 0
}

internal class CommunityInviteRecord(
    val id: Long,
    val code: String,
    val name: String,
    val createdById: String,
    val expiresAt: Instant?,
    val maxUses: Int,
    val createdAt: Instant,
) {
    var uses = 0
    var disabled = false
}

internal class CommunityMessageRecord(
    val id: Long,
    val communityId: Long,
    val topicId: Long?,
    val senderId: String,
    val clientId: String,
    val body: String,
    val mediaId: String?,
    val mediaKind: String,
    val replyToId: Long?,
    val createdAt: Instant,
) {
    var pinned = false
    val reactions = mutableMapOf<String, String>()
    val hiddenFor = mutableSetOf<String>()
    /** The original sender of a forwarded message. */
    var forwardedFromId: String? = null
}

internal class MissionKind(val key: String, val kind: String, val target: Int, val xp: Int, val url: String)

/** A step of an achievement one user reached; [opened] once the client has shown it. */
internal class UnlockRecord(val id: Long, val userId: String, val key: String, val tier: Int, val at: Instant) {
    var opened = false
}

/** A gift [recipientId] holds; [source] is "dm" or "stream". */
internal class ReceivedGift(
    val id: Long,
    val recipientId: String,
    val senderId: String,
    val code: String,
    val source: String,
    val text: String,
    val anonymous: Boolean,
    val createdAt: Instant,
) {
    var hidden = false
}
/** An uploaded file: [kind] is "voice", "file" or "" for a picture or video; a voice note keeps its waveform and length, a picture or video its size. */
internal class MediaRecord(
    val id: String,
    val ownerId: String,
    val purpose: String,
    val kind: String,
    val fileName: String,
    val contentType: String,
    val size: Long,
    val waveform: List<Int>,
    val createdAt: Instant,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
)
/** An uploaded file as its owner sent it (a cropped picture as the crop). */
internal class Upload(val ownerId: String, val purpose: String, val contentType: String, val bytes: ByteArray)
/** A user's Discord webhook; a test is recorded in [lastSentAt] and the log, never posted. */
internal class DiscordWebhook(var url: String) {
    var enabled = true
    var message = ""
    var title = ""
    var color = "#5865F2"
    var botName = ""
    var avatarMediaId = ""
    var lastSentAt: Instant? = null
}

/** One line of an account's security log: a sign-in, a password change, the second factor on or off. */
internal class SecurityEventRecord(val id: Long, val userId: String, val kind: String, val deviceName: String, val createdAt: Instant)

/** A username nobody may register; kept without the leading @ and in lower case. */
internal class BannedUsername(val username: String, val reason: String, val bannedBy: String, val createdAt: Instant)

internal class VoiceChannelRecord(
    val id: Long,
    val communityId: Long,
    var name: String,
    var userLimit: Int,
    var joinMuted: Boolean,
    var defaultVolume: Int,
    val position: Int,
)

/** One member's place in a voice channel, under its session [key]. */
internal class VoiceSessionRecord(
    val key: String,
    val userId: String,
    val communityId: Long,
    val channelId: Long,
    val device: String,
    val joinedAt: Instant,
) {
    var muted = false
    var deafened = false
    var serverMuted = false
    var sharingScreen = false
}

/** A ban from [channelId] of [communityId]; a null [until] never ends. */
internal class VoiceBanRecord(
    val id: Long,
    val communityId: Long,
    val userId: String,
    val channelId: Long,
    val until: Instant?,
    val createdAt: Instant,
)
