package stubs.backend

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/** What the main window loads after sign-in: feed, people, rewards, wallet, streams and notices. */
internal class HomeHandlers {
    /** The caller's own posts and those of the people they follow, newest first, paged by id. */
    fun feed(call: Call): Any {
        val me = call.me.id
        val limit = call.queryInt("limit", 20).coerceIn(1, 100)
        val beforeId = call.queryLong("beforeId")
        return call.store.posts
            .filter { it.authorId == me || call.store.isFollowing(me, it.authorId) }
            .filter { beforeId == null || it.id < beforeId }
            .sortedByDescending { it.id }
            .take(limit)
            .map { Json.post(call, it, me) }
    }

    fun follow(call: Call): Any {
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        if (user.id == call.me.id) throw ApiError(400, "validation_error", "You can't follow yourself")
        if (call.store.follows.add(call.me.id to user.id)) notify(call, user.id, "user_follow", "followers", call.me.id, emptyMap())
        return Unit
    }

    fun unfollow(call: Call): Any {
        call.store.follows -= call.me.id to call.path("userId")
        return Unit
    }

    fun following(call: Call): Any {
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        return call.store.follows
            .filter { it.first == user.id }
            .mapNotNull { call.store.user(it.second) }
            .map { Json.profile(call, it, call.me.id) }
    }

    /** The cycle starts on the day the account was made; each day pays what the store's table says. */
    fun dailyRewards(call: Call): Any {
        val store = call.store
        val me = call.me
        val cycle = store.rewardCoins.size
        val todayDate = LocalDate.ofInstant(call.now, ZoneOffset.UTC)
        val daysIn = ChronoUnit.DAYS.between(LocalDate.ofInstant(me.createdAt, ZoneOffset.UTC), todayDate).toInt()
        val today = daysIn % cycle + 1
        val claimed = store.rewardClaims[me.id].orEmpty()
        fun state(day: Int) = when {
            day in claimed -> "claimed"
            day < today -> "missed"
            day == today -> "available"
            else -> "locked"
        }
        val days = store.rewardCoins.mapIndexed { index, coins ->
            linkedMapOf(
                "day" to index + 1,
                "kind" to "coins",
                "state" to state(index + 1),
                "coins" to coins,
                "frameIds" to emptyList<String>(),
                "effectIds" to emptyList<String>(),
                "prizeId" to "",
                "prizeImage" to "",
            )
        }
        val missed = (1 until today).filter { it !in claimed }
        val nextMidnight = todayDate.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        return linkedMapOf(
            "status" to "active",
            "days" to days,
            "today" to today,
            "claimableToday" to (today !in claimed),
            "claimable" to if (today in claimed) emptyList() else listOf(today),
            "claimedDays" to claimed.size,
            "failedDays" to missed.size,
            "earnedCoins" to claimed.sumOf { store.rewardCoins[it - 1] },
            "missedStreak" to (today - 1 downTo 1).takeWhile { it !in claimed }.size,
            "warningPending" to false,
            "visible" to true,
            "notificationsEnabled" to me.rewardNotifications,
            "totalCoinBudget" to store.rewardCoins.sum(),
            "cycleDays" to cycle,
            "secondsUntilNextDay" to Duration.between(call.now, nextMidnight).seconds.toInt(),
        )
    }

    /** Only today's day can be claimed, once; its coins go to the caller's balance. */
    fun claimDailyReward(call: Call): Any {
        val store = call.store
        val me = call.me
        val day = call.path("day").toIntOrNull() ?: throw ApiError(400, "validation_error", "day must be a number")
        val today = (dailyRewards(call) as Map<*, *>)["today"]
        if (day != today) throw ApiError(409, "day_not_claimable", "Only today's reward can be claimed")
        val claimed = store.rewardClaims.getOrPut(me.id) { mutableSetOf() }
        if (!claimed.add(day)) throw ApiError(409, "already_claimed", "Today's reward is already claimed")
        val coins = store.rewardCoins[day - 1]
        me.coins += coins
        return linkedMapOf(
            "grant" to linkedMapOf("coins" to coins, "frameIds" to emptyList<String>(), "effectIds" to emptyList<String>()),
            "state" to dailyRewards(call),
        )
    }

    fun wallet(call: Call): Any = mapOf("coins" to call.me.coins)

    /** Uses are counted from the posts that carry the tag; scope is all, subscribed or mine. */
    fun hashtags(call: Call): Any {
        val me = call.me.id
        val scope = call.query("scope") ?: "all"
        val sort = call.query("sort") ?: "popular"
        val limit = call.queryInt("limit", 20).coerceIn(1, 100)
        val offset = call.queryInt("offset", 0).coerceAtLeast(0)
        fun uses(tag: HashtagRecord) = call.store.posts.count { post ->
            Regex("#(\\w+)").findAll(post.text).any { it.groupValues[1].equals(tag.name, ignoreCase = true) }
        }
        val chosen = call.store.hashtags.filter {
            when (scope) {
                "subscribed" -> me in it.subscribers
                "mine" -> it.ownerId == me
                else -> true
            }
        }
        val sorted = when (sort) {
            "new" -> chosen.sortedByDescending { it.createdAt }
            "name" -> chosen.sortedBy { it.name.lowercase() }
            else -> chosen.sortedWith(compareByDescending<HashtagRecord> { uses(it) }.thenBy { it.name.lowercase() })
        }
        val page = sorted.drop(offset).take(limit)
        return linkedMapOf(
            "items" to page.map { tag ->
                val owner = call.store.user(tag.ownerId)
                linkedMapOf(
                    "name" to tag.name,
                    "uses" to uses(tag),
                    "subscribed" to (me in tag.subscribers),
                    "ownerUserId" to tag.ownerId,
                    "ownerDisplayName" to owner?.displayName,
                    "ownerUsername" to owner?.username,
                )
            },
            "nextOffset" to offset + page.size,
            "hasMore" to (offset + page.size < sorted.size),
            "sort" to sort,
            "scope" to scope,
        )
    }

    /** A new tag owned by the caller; a name is taken once, whatever its case. */
    fun createHashtag(call: Call): Any {
        val name = call.string("name").trim().removePrefix("#")
        if (!Regex("\\w+").matches(name)) throw ApiError(400, "validation_error", "name is invalid", mapOf("field" to "name"))
        if (call.store.hashtags.any { it.name.equals(name, ignoreCase = true) }) throw ApiError(409, "hashtag_taken", "The hashtag exists")
        val tag = HashtagRecord(name, call.me.id, call.now)
        call.store.hashtags += tag
        return linkedMapOf(
            "name" to tag.name,
            "uses" to 0,
            "subscribed" to false,
            "ownerUserId" to tag.ownerId,
            "ownerDisplayName" to call.me.displayName,
            "ownerUsername" to call.me.username,
        )
    }

    fun subscribeHashtag(call: Call): Any {
        hashtag(call).subscribers += call.me.id
        return Unit
    }

    fun unsubscribeHashtag(call: Call): Any {
        hashtag(call).subscribers -= call.me.id
        return Unit
    }

    /** Posts naming the tag, created or not, newest first, paged by id like the feed. */
    fun hashtagPosts(call: Call): Any {
        val name = call.path("name")
        val limit = call.queryInt("limit", 30).coerceIn(1, 100)
        val beforeId = call.queryLong("beforeId")
        return call.store.posts
            .filter { post -> Regex("#(\\w+)").findAll(post.text).any { it.groupValues[1].equals(name, ignoreCase = true) } }
            .filter { beforeId == null || it.id < beforeId }
            .sortedByDescending { it.id }
            .take(limit)
            .map { Json.post(call, it, call.me.id) }
    }

    private fun hashtag(call: Call): HashtagRecord {
        val name = call.path("name")
        return call.store.hashtags.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: throw ApiError(404, "hashtag_not_found", "No such hashtag")
    }

    fun friends(call: Call): Any {
        val q = call.query("q")?.trim()?.lowercase()
        return call.store.friendIds(call.me.id)
            .mapNotNull(call.store::user)
            .filter { q == null || q in it.displayName.lowercase() || q in Store.handleKey(it.username) }
            .map { Json.profile(call, it, call.me.id) }
    }

    fun friendStatuses(call: Call): Any = call.store.friendIds(call.me.id).mapNotNull { id ->
        call.store.statuses[id]?.takeIf { it.expiresAt.isAfter(call.now) }?.let {
            linkedMapOf(
                "userId" to id,
                "text" to it.text,
                "updatedAt" to it.updatedAt.toString(),
                "expiresAt" to it.expiresAt.toString(),
            )
        }
    }

    /** Streams in the asked state (live by default), the most watched first. */
    fun streams(call: Call): Any {
        val scope = call.query("scope") ?: "live"
        val limit = call.queryInt("limit", 50).coerceIn(1, 100)
        return call.store.streams
            .filter { it.status == if (scope == "upcoming") "scheduled" else scope }
            .sortedWith(compareByDescending<StreamRecord> { it.viewers.size }.thenByDescending { it.id })
            .take(limit)
            .map { Json.stream(call, it, call.me.id) }
    }

    fun currentAnnouncement(call: Call): Any {
        val current = call.store.announcements.filter { call.me.id !in it.dismissedBy }.maxByOrNull { it.id }
        return mapOf(
            "announcement" to current?.let {
                linkedMapOf(
                    "id" to it.id,
                    "title" to it.title,
                    "text" to it.text,
                    "createdAt" to it.createdAt.toString(),
                    "buttonText" to it.buttonText,
                    "buttonUrl" to it.buttonUrl,
                )
            },
        )
    }

    fun dismissAnnouncement(call: Call): Any {
        val id = call.pathLong("announcementId")
        val announcement = call.store.announcements.firstOrNull { it.id == id }
            ?: throw ApiError(404, "not_found", "No such announcement")
        announcement.dismissedBy += call.me.id
        return Unit
    }

    /** Newest first; paged by (createdAt, id) below the given cursor. */
    fun notifications(call: Call): Any {
        val limit = call.queryInt("limit", 20).coerceIn(1, 100)
        val category = call.query("category")
        val beforeId = call.queryLong("beforeId")
        val beforeCreatedAt = call.query("beforeCreatedAt")
        birthdays(call)
        val mine = call.store.notifications.filter { it.userId == call.me.id }
        val chosen = mine
            .filter { category == null || it.category == category }
            .filter { beforeCreatedAt == null || it.createdAt.toString() < beforeCreatedAt }
            .filter { beforeId == null || it.id < beforeId }
            .sortedWith(compareByDescending<NotificationRecord> { it.createdAt }.thenByDescending { it.id })
        val page = chosen.take(limit)
        return linkedMapOf(
            "items" to page.map { Json.notification(call, it) },
            "unreadCount" to mine.count { it.readAt == null },
            "nextOffset" to page.size,
            "hasMore" to (chosen.size > page.size),
        )
    }

    fun stickerPacks(call: Call): Any = call.store.stickerPacks.map { pack ->
        linkedMapOf("id" to pack.id, "name" to pack.name, "stickers" to pack.stickers.map { Json.picture(Picture(it.id, call.origin + it.url)) + ("token" to "<sticker.${pack.id}.${it.id}>") })
    }

    fun defaultArt(call: Call): Any = linkedMapOf(
        "avatars" to call.store.defaultAvatars.map { Json.picture(Picture(it.id, call.origin + it.url)) },
        "covers" to call.store.defaultCovers.map { Json.picture(Picture(it.id, call.origin + it.url)) },
    )

    /** The ringing or running call the caller is part of, if any. */
    fun currentCall(call: Call): Any {
        val me = call.me.id
        val current = call.store.calls
            .filter { (it.callerId == me || it.calleeId == me) && it.state in setOf("ringing", "active") }
            .maxByOrNull { it.id }
        return mapOf("call" to current?.let { Json.call(call, it) })
    }

    /** The game the client's process scan found ("" when none); shown in the profile. */
    fun setGameActivity(call: Call): Any {
        val game = call.string("game").trim().take(64)
        val me = call.me
        if (game != me.activeGame) {
            me.activeGame = game
            me.activeGameSince = if (game.isEmpty()) null else call.now
            for (friend in call.store.friendIds(me.id)) {
                call.hub.emit(friend, mapOf("type" to "presence_changed", "userId" to me.id))
            }
        }
        return Unit
    }

    /** The games catalogue and any other game live streams or users are playing now; the most common first, "other" last. */
    fun streamGames(call: Call): Any {
        val counts = (call.store.streams.filter { it.status == "live" }.map { it.category } + call.store.users.map { it.activeGame })
            .filter { it.isNotEmpty() }
            .groupingBy { it }
            .eachCount()
        val extra = counts.keys.filter { id -> call.store.games.none { it.id == id } }.map { CatalogGame(it, it, "#6D5BD0", it.take(2).uppercase()) }
        return (call.store.games + extra).sortedWith(compareBy({ it.id == "other" }, { -(counts[it.id] ?: 0) })).map {
            linkedMapOf(
                "id" to it.id, "nameRu" to it.nameRu, "nameEn" to it.nameEn, "nameDe" to it.nameDe,
                "color" to it.color, "badge" to it.badge, "cover" to "", "other" to (it.id == "other"),
            )
        }
    }
}
