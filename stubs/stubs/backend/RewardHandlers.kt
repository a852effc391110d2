package stubs.backend

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.random.Random

/**
 * Levels, missions, achievements and referrals. A level takes 20 XP (as the profile shows it);
 * XP comes from claimed missions and from each achievement step reached; reaching a level credits
 * its reward coins at once, and the reward stays unopened until the client opens it. Missions
 * count what the store holds (watch time as the client reports it); the first reroll of a day is
 * free, later ones cost coins the balance must cover.
 */
internal class RewardHandlers(private val home: HomeHandlers) {
    private val maxLevel = 50

    private class Achievement(val key: String, val names: List<String>, val thresholds: List<Long>, val value: (Store, String) -> Long)

    private val achievements = listOf(
        Achievement("author", listOf("Автор", "Author", "Autor"), listOf(1, 10, 50)) { store, userId ->
            store.userPosts(userId).size.toLong()
        },
        Achievement("sociable", listOf("Общительный", "Sociable", "Gesellig"), listOf(1, 10)) { store, userId ->
            store.follows.count { it.first == userId }.toLong()
        },
        Achievement("regular", listOf("Завсегдатай", "Regular", "Stammgast"), listOf(1, 7)) { store, userId ->
            store.rewardClaims[userId].orEmpty().size.toLong()
        },
        Achievement("generous", listOf("Щедрый", "Generous", "Großzügig"), listOf(1, 10)) { store, userId ->
            (store.giftsSent[userId] ?: 0).toLong()
        },
    )

    /** XP a step pays when reached: bronze, silver, gold. */
    private val stepXp = listOf(10, 20, 40)

    fun progression(call: Call): Any {
        val me = call.me
        reach(call, me)
        val level = level(me.levelXp)
        return linkedMapOf(
            "standing" to standing(me),
            "missions" to missions(call).map { mission(call, it) },
            "rewards" to (2..level).map { reward(call, it) },
            "milestones" to emptyList<Int>(),
            "ladder" to (1..maxLevel).map { linkedMapOf("level" to it, "xp" to (it - 1) * 20, "tier" to tier(it)) },
            "maxLevel" to maxLevel,
            "claimsToday" to 0,
            "dailyClaimLimit" to 0,
            "reroll" to rerollState(call),
        )
    }

    fun visitMission(call: Call): Any {
        val mission = active(call)
        call.store.visitedMissions.getOrPut(call.me.id) { mutableSetOf() } += mission.key
        return mapOf("url" to mission.url)
    }

    /** A done mission pays its XP once; every level reached on the way credits its coins. */
    fun claimMission(call: Call): Any {
        val me = call.me
        val mission = active(call)
        if (progress(call, mission) < mission.target) throw ApiError(409, "mission_not_done", "The mission isn't done yet")
        if (!call.store.claimedMissions.getOrPut(me.id) { mutableSetOf() }.add(mission.key)) {
            throw ApiError(409, "already_claimed", "This mission is already claimed")
        }
        val reached = gain(me, mission.xp)
        return linkedMapOf("standing" to standing(me), "xpGained" to mission.xp, "rewards" to reached.map { reward(call, it) })
    }

    /** Watch time of a live stream someone else hosts, no more than has passed since the last report (or the start). */
    fun watch(call: Call): Any {
        val streamId = call.body["streamId"]?.takeIf { it.isJsonPrimitive }?.asLong
        val stream = call.store.streams.firstOrNull { it.id == streamId } ?: throw ApiError(404, "stream_not_found", "No such stream")
        val since = call.store.watchReports[call.me.id to stream.id] ?: stream.startedAt
        val reported = call.body["seconds"]?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
        val counted = stream.status == "live" && stream.authorId != call.me.id
        val seconds = if (counted) minOf(reported, 600L, Duration.between(since, call.now).seconds).coerceAtLeast(0L) else 0L
        call.store.watchReports[call.me.id to stream.id] = call.now
        call.store.watchSeconds.merge(call.me.id, seconds, Long::plus)
        return mapOf("seconds" to seconds)
    }

    fun rerollMissions(call: Call): Any {
        val me = call.me
        val today = LocalDate.ofInstant(call.now, ZoneOffset.UTC)
        if (call.store.freeRerollDay[me.id] == today) {
            if (me.coins < call.store.rerollCost) {
                throw ApiError(402, "insufficient_funds", "Not enough coins", mapOf("balance" to me.coins, "price" to call.store.rerollCost))
            }
            me.coins -= call.store.rerollCost
        }
        call.store.freeRerollDay[me.id] = today
        call.store.missionOffset[me.id] = (call.store.missionOffset[me.id] ?: 0) + 3
        return rerollState(call)
    }

    fun rewardOpened(call: Call): Any {
        val level = call.path("level").toIntOrNull() ?: throw ApiError(400, "validation_error", "level must be a number")
        if (level < 2 || level > level(call.me.levelXp)) throw ApiError(404, "reward_not_found", "No reward for this level")
        call.store.openedLevelRewards.getOrPut(call.me.id) { mutableSetOf() } += level
        return Unit
    }

    fun achievementCatalog(call: Call): Any = linkedMapOf(
        "achievements" to achievements.map { achievement ->
            linkedMapOf(
                "key" to achievement.key,
                "category" to "social",
                "name" to text(achievement.names),
                "goal" to text(achievement.names),
                "unit" to "count",
                "steps" to achievement.thresholds.mapIndexed { index, threshold ->
                    linkedMapOf(
                        "threshold" to threshold,
                        "rarity" to listOf("bronze", "silver", "gold")[index],
                        "title" to text(achievement.names.map { "$it ${index + 1}" }),
                        "xp" to stepXp[index],
                    )
                },
                "exclusive" to false,
            )
        },
        "customTitles" to achievements.flatMap { achievement ->
            achievement.thresholds.indices.map { index ->
                linkedMapOf("key" to "${achievement.key}_${index + 1}", "name" to text(achievement.names.map { "$it ${index + 1}" }))
            }
        },
    )

    fun myAchievements(call: Call): Any {
        val me = call.me
        return linkedMapOf(
            "progress" to reach(call, me),
            "titles" to titles(call),
            "equippedTitle" to me.equippedTitle,
            "unopened" to unlocks(call).filter { !it.opened }.map { unlock ->
                linkedMapOf(
                    "id" to unlock.id,
                    "key" to unlock.key,
                    "tier" to unlock.tier,
                    "titleKey" to "${unlock.key}_${unlock.tier}",
                    "xp" to stepXp[unlock.tier - 1],
                    "unlockedAt" to unlock.at.toString(),
                )
            },
        )
    }

    /** Another account's achievement progress and worn title, as its profile shows them. */
    fun userAchievements(call: Call): Any {
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        return linkedMapOf("progress" to reach(call, user), "equippedTitle" to user.equippedTitle)
    }

    fun openedUnlocks(call: Call): Any {
        val ids = call.body["ids"]?.asJsonArray?.map { it.asLong }.orEmpty()
        unlocks(call).filter { it.id in ids }.forEach { it.opened = true }
        return Unit
    }

    /** Only a title the caller has unlocked can be worn; an empty key takes it off. */
    fun equipTitle(call: Call): Any {
        val key = call.optString("titleKey").orEmpty()
        if (key.isNotEmpty() && key !in titles(call)) throw ApiError(403, "title_locked", "This title isn't unlocked")
        call.me.equippedTitle = key
        return mapOf("equippedTitle" to key)
    }

    fun referrals(call: Call): Any {
        val me = call.me
        val code = call.store.referralCodes.getOrPut(me.id) { newCode() }
        val invited = call.store.users.filter { it.referredBy == me.id }
        return linkedMapOf(
            "code" to code,
            "link" to "http://${call.header("Host")}/r/$code",
            "invitedCount" to invited.size,
            "verifiedCount" to 0,
            "coinsEarned" to 0,
            "rewardCoins" to 0,
            "joinCoins" to 0,
            "joinXp" to 0,
            "levelXp" to 0,
            "levelStep" to 10,
            "xpEarned" to 0,
            "sharePercent" to 0,
            "invited" to invited.map {
                linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId, "verified" to false)
            },
        )
    }

    /** A new code replaces the old one, so the old link no longer counts. */
    fun resetReferralLink(call: Call): Any {
        call.store.referralCodes[call.me.id] = newCode()
        return referrals(call)
    }

    private fun newCode(): String = List(8) { "abcdefghjkmnpqrstuvwxyz23456789"[Random.nextInt(31)] }.joinToString("")

    private fun unlocks(call: Call, userId: String = call.me.id): List<UnlockRecord> = call.store.achievementUnlocks.filter { it.userId == userId }

    /** Each step [user] has reached is recorded once as an unlock (unopened until the client says so) and pays its XP. */
    private fun reach(call: Call, user: User): List<Map<String, Any?>> = achievements.map { achievement ->
        val value = achievement.value(call.store, user.id)
        val tier = achievement.thresholds.count { value >= it }
        for (step in 1..tier) {
            if (unlocks(call, user.id).none { it.key == achievement.key && it.tier == step }) {
                call.store.achievementUnlocks += UnlockRecord(call.store.nextId(), user.id, achievement.key, step, call.now)
                gain(user, stepXp[step - 1])
            }
        }
        linkedMapOf("key" to achievement.key, "value" to value, "tier" to tier)
    }

    /** Adds [xp]; every level reached on the way credits its coins. Answers the levels reached. */
    private fun gain(user: User, xp: Int): List<Int> {
        val before = level(user.levelXp)
        user.levelXp += xp
        return (before + 1..level(user.levelXp)).toList().onEach { user.coins += rewardCoins(it) }
    }

    private fun titles(call: Call): List<String> = unlocks(call).map { "${it.key}_${it.tier}" }

    private fun text(names: List<String>) = linkedMapOf("ru" to names[0], "en" to names[1], "de" to names[2])

    private fun missions(call: Call): List<MissionKind> {
        val pool = call.store.missionPool
        val offset = call.store.missionOffset[call.me.id] ?: 0
        return List(3) { pool[(offset + it) % pool.size] }
    }

    private fun active(call: Call): MissionKind = call.path("missionKey").let { key ->
        missions(call).firstOrNull { it.key == key } ?: throw ApiError(404, "mission_not_found", "No such mission")
    }

    private fun progress(call: Call, mission: MissionKind): Int {
        val me = call.me.id
        val count = when (mission.key) {
            "daily_reward" -> if ((home.dailyRewards(call) as Map<*, *>)["claimableToday"] == false) 1 else 0
            "write_post" -> call.store.userPosts(me).size
            "visit_site" -> if (mission.key in call.store.visitedMissions[me].orEmpty()) 1 else 0
            "follow_someone" -> call.store.follows.count { it.first == me }
            "like_profile" -> call.store.profileLikes.count { it.first == me }
            "watch_minutes" -> ((call.store.watchSeconds[me] ?: 0L) / 60).toInt()
            else -> call.store.giftsSent[me] ?: 0
        }
        return count.coerceAtMost(mission.target)
    }

    private fun mission(call: Call, mission: MissionKind): Map<String, Any?> {
        val progress = progress(call, mission)
        return linkedMapOf(
            "key" to mission.key,
            "kind" to mission.kind,
            "target" to mission.target,
            "xp" to mission.xp,
            "url" to mission.url,
            "progress" to progress,
            "claimed" to (mission.key in call.store.claimedMissions[call.me.id].orEmpty()),
            "visited" to (mission.key in call.store.visitedMissions[call.me.id].orEmpty()),
            "done" to (progress >= mission.target),
        )
    }

    private fun rerollState(call: Call): Map<String, Any?> {
        val today = LocalDate.ofInstant(call.now, ZoneOffset.UTC)
        val free = call.store.freeRerollDay[call.me.id] != today
        return linkedMapOf(
            "free" to free,
            "cost" to call.store.rerollCost,
            "nextFreeAt" to if (free) null else today.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
            "balance" to call.me.coins,
            "available" to (free || call.me.coins >= call.store.rerollCost),
        )
    }

    private fun level(xp: Int) = 1 + xp / 20

    private fun rewardCoins(level: Int) = 10 * level

    private fun tier(level: Int) = listOf("grey", "green", "blue", "purple", "gold")[((level - 1) / 10).coerceAtMost(4)]

    private fun standing(user: User): Map<String, Any?> {
        val level = level(user.levelXp)
        return linkedMapOf(
            "level" to level,
            "xp" to user.levelXp % 20,
            "xpForNext" to 20,
            "totalXp" to user.levelXp,
            "tier" to tier(level),
            "badge" to false,
        )
    }

    private fun reward(call: Call, level: Int): Map<String, Any?> = linkedMapOf(
        "level" to level,
        "coins" to rewardCoins(level),
        "frameIds" to emptyList<String>(),
        "effectIds" to emptyList<String>(),
        "badge" to false,
        "opened" to (level in call.store.openedLevelRewards[call.me.id].orEmpty()),
    )
}
