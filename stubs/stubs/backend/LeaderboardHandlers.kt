package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Monthly boards computed from the store: `streamer` (streams, minutes live, likes and chat they
 * got), `active` (posts, likes on them, followers, profile likes, comments, chat written in
 * others' streams) and `referrals` (accounts invited this month). Only users who scored are ranked.
 */
internal class LeaderboardHandlers {
    private val prizes = listOf(
        linkedMapOf("place" to 1, "coins" to 1000, "xp" to 100),
        linkedMapOf("place" to 2, "coins" to 500, "xp" to 50),
        linkedMapOf("place" to 3, "coins" to 250, "xp" to 25),
    )
    private val minParticipants = 10

    fun board(call: Call): Any {
        val category = category(call.query("category"))
        val ranked = ranked(call, category)
        val me = call.me
        return linkedMapOf(
            "category" to category,
            "periodStart" to periodStart(call).toString(),
            "periodEnd" to periodEnd(call).toString(),
            "entries" to ranked.mapIndexed { index, (user, score) -> entry(call, user, index + 1, score) },
            "me" to entry(call, me, rank(ranked, me), score(call, category, me)),
            "prizes" to prizes,
            "participants" to ranked.size,
            "minParticipants" to minParticipants,
            "updatedAt" to call.now.toString(),
        )
    }

    fun detail(call: Call): Any {
        val category = category(call.path("category"))
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        val rank = rank(ranked(call, category), user)
        return entry(call, user, rank, score(call, category, user)) + linkedMapOf(
            "category" to category,
            "stats" to stats(call, user),
            "prize" to prizes.firstOrNull { it["place"] == rank },
            "periodStart" to periodStart(call).toString(),
            "periodEnd" to periodEnd(call).toString(),
        )
    }

    private fun category(value: String?): String = value?.takeIf { it in setOf("streamer", "active", "referrals") }
        ?: throw ApiError(400, "validation_error", "category must be streamer, active or referrals")

    private fun ranked(call: Call, category: String): List<Pair<User, Long>> = call.store.users
        .map { it to score(call, category, it) }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<User, Long>> { it.second }.thenBy { it.first.createdAt })

    private fun rank(ranked: List<Pair<User, Long>>, user: User): Int = ranked.indexOfFirst { it.first.id == user.id } + 1

    private fun score(call: Call, category: String, user: User): Long {
        val stats = stats(call, user)
        fun count(key: String) = (stats[key] as Number).toLong()
        return when (category) {
            "streamer" -> count("streams") * 10 + count("streamMinutes") + count("streamLikes") + count("streamChatReceived")
            "active" -> listOf("posts", "postLikesReceived", "followersGained", "profileLikes", "comments", "streamChatWritten").sumOf(::count)
            else -> count("invitedThisPeriod")
        }
    }

    private fun stats(call: Call, user: User): Map<String, Any?> {
        val store = call.store
        val start = periodStart(call)
        val posts = store.userPosts(user.id).filter { !it.createdAt.isBefore(start) }
        val streams = store.streams.filter { it.authorId == user.id && !it.startedAt.isBefore(start) }
        val minutes = streams.map { Duration.between(it.startedAt, it.endedAt ?: call.now).toMinutes().toInt() }
        val invited = store.users.filter { it.referredBy == user.id }
        return linkedMapOf(
            "streams" to streams.size,
            "streamMinutes" to minutes.sum(),
            "longestStreamMinutes" to (minutes.maxOrNull() ?: 0),
            "streamGiftCoins" to 0,
            "streamLikes" to streams.sumOf { it.likedBy.size },
            "streamChatReceived" to streams.sumOf { stream -> stream.chat.count { it.authorId != user.id } },
            "platforms" to emptyList<String>(),
            "posts" to posts.size,
            "postLikesReceived" to posts.sumOf { it.likedBy.size },
            "profileLikes" to store.profileLikes.count { it.second == user.id },
            "comments" to store.comments.count { it.authorId == user.id && !it.createdAt.isBefore(start) },
            "streamChatWritten" to store.streams.filter { it.authorId != user.id }
                .sumOf { stream -> stream.chat.count { it.authorId == user.id && !it.createdAt.isBefore(start) } },
            "likesGiven" to store.posts.count { user.id in it.likedBy },
            "followsGiven" to store.follows.count { it.first == user.id },
            "followersGained" to store.follows.count { it.second == user.id },
            "invitedThisPeriod" to invited.count { !it.createdAt.isBefore(start) },
            "invitedTotal" to invited.size,
            "verifiedInvites" to 0,
        )
    }

    private fun entry(call: Call, user: User, rank: Int, score: Long): Map<String, Any?> {
        val level = 1 + user.levelXp / 20
        return linkedMapOf(
            "rank" to rank,
            "score" to score,
            "scoreAt" to call.now.toString(),
            "userId" to user.id,
            "displayName" to user.displayName,
            "username" to user.username,
            "avatarId" to user.avatarId,
            "avatarUri" to Json.uploaded(call.store, user.avatarId),
            "avatarFrameId" to user.avatarFrameId,
            "role" to user.role,
            "level" to level,
            "levelTier" to listOf("grey", "green", "blue", "purple", "gold")[((level - 1) / 10).coerceAtMost(4)],
            "levelBadge" to false,
            "isMe" to (user.id == call.me.id),
        )
    }

    private fun periodStart(call: Call): Instant =
        LocalDate.ofInstant(call.now, ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC)

    private fun periodEnd(call: Call): Instant =
        LocalDate.ofInstant(call.now, ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC)
}
