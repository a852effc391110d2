package stubs.backend

/** Profiles, their posts, follows, profile likes, blocks and friendships. */
internal class ProfileHandlers {
    private val usernamePattern = Regex("^[A-Za-z0-9_]{3,10}$")
    private val platforms = setOf("tiktok", "telegram", "instagram", "facebook", "twitter", "youtube", "twitch", "site")

    fun profile(call: Call): Any = Json.profile(call, user(call), call.me.id)

    /** Newest first; `beforeId` pages back from the smallest id the caller holds. */
    fun posts(call: Call): Any {
        val user = user(call)
        val limit = call.queryInt("limit", 20).coerceIn(1, 100)
        val beforeId = call.queryLong("beforeId")
        return call.store.userPosts(user.id)
            .filter { beforeId == null || it.id < beforeId }
            .sortedByDescending { it.id }
            .take(limit)
            .map { Json.post(call, it, call.me.id) }
    }

    fun follow(call: Call): Any {
        val user = other(call)
        call.store.follows += call.me.id to user.id
        return Unit
    }

    fun unfollow(call: Call): Any {
        call.store.follows -= call.me.id to user(call).id
        return Unit
    }

    fun likeState(call: Call): Any = likeState(call, user(call))

    fun like(call: Call): Any {
        val user = other(call)
        call.store.profileLikes += call.me.id to user.id
        return likeState(call, user)
    }

    fun unlike(call: Call): Any {
        val user = user(call)
        call.store.profileLikes -= call.me.id to user.id
        return likeState(call, user)
    }

    /** Blocking ends the friendship, follows both ways and open requests between the two. */
    fun block(call: Call): Any {
        val user = other(call)
        val store = call.store
        store.blocks += call.me.id to user.id
        store.friendships -= pair(call.me.id, user.id)
        store.follows.removeAll { it == call.me.id to user.id || it == user.id to call.me.id }
        store.friendRequests.removeAll { it.fromId in setOf(call.me.id, user.id) && it.toId in setOf(call.me.id, user.id) }
        call.hub.emit(call.me.id, mapOf("type" to "dm_block_changed", "userId" to user.id))
        call.hub.emit(user.id, mapOf("type" to "dm_block_changed", "userId" to call.me.id))
        return Unit
    }

    fun friendState(call: Call): Any = friendState(call, user(call).id)

    /** A request to someone who has already asked the caller makes them friends at once. */
    fun requestFriend(call: Call): Any {
        val user = other(call)
        val store = call.store
        if (store.blocks.any { it == call.me.id to user.id || it == user.id to call.me.id }) {
            throw ApiError(403, "blocked", "This user can't be added")
        }
        val incoming = store.friendRequests.firstOrNull { it.fromId == user.id && it.toId == call.me.id }
        when {
            pair(call.me.id, user.id) in store.friendships -> Unit
            incoming != null -> {
                store.friendRequests -= incoming
                befriend(call, incoming)
            }
            store.friendRequests.none { it.fromId == call.me.id && it.toId == user.id } -> {
                val request = FriendRequest(store.nextId(), call.me.id, user.id).also { store.friendRequests += it }
                notify(call, user.id, "friend_request", "friends", request.id.toString(), mapOf("requestId" to request.id))
            }
        }
        return friendState(call, user.id)
    }

    fun cancelFriendRequest(call: Call): Any {
        val user = user(call)
        call.store.friendRequests.removeAll { it.fromId == call.me.id && it.toId == user.id }
        return friendState(call, user.id)
    }

    /** Only the request's addressee answers it; accepting makes the two friends. */
    fun respondFriendRequest(call: Call): Any {
        val id = call.pathLong("requestId")
        val store = call.store
        val request = store.friendRequests.firstOrNull { it.id == id && it.toId == call.me.id }
            ?: throw ApiError(404, "friend_request_not_found", "No such friend request")
        store.friendRequests -= request
        if (call.bool("accept")) befriend(call, request)
        return friendState(call, request.fromId)
    }

    /** Makes the request's two accounts friends, notifies the requester and tells both sides' friend lists. */
    private fun befriend(call: Call, request: FriendRequest) {
        call.store.friendships += pair(request.fromId, request.toId)
        notify(call, request.fromId, "friend_request_accepted", "friends", request.id.toString(), mapOf("requestId" to request.id))
        listOf(request.fromId, request.toId).forEach { call.hub.emit(it, mapOf("type" to "friends_changed")) }
    }

    fun removeFriend(call: Call): Any {
        val user = user(call)
        call.store.friendships -= pair(call.me.id, user.id)
        return friendState(call, user.id)
    }

    /** Name, handle and bio of the caller; a handle taken by someone else is refused. */
    fun updateMe(call: Call): Any {
        val me = call.me
        val displayName = call.optString("displayName")?.trim() ?: me.displayName
        if (displayName.isEmpty() || displayName.length > 32) {
            throw ApiError(400, "invalid_display_name", "The name must have 1 to 32 characters")
        }
        val username = call.optString("username")?.trim() ?: me.username
        if (!usernamePattern.matches(Store.handleKey(username))) {
            throw ApiError(400, "invalid_username", "3 to 10 Latin letters, digits or _")
        }
        val holder = call.store.userByUsername(username)
        if (holder != null && holder.id != me.id) throw ApiError(409, "username_taken", "This username is taken")
        me.displayName = displayName
        me.username = "@" + Store.handleKey(username)
        me.bio = call.optString("bio") ?: me.bio
        return Json.profile(call, me, me.id)
    }

    fun setNote(call: Call): Any {
        call.me.profileNote = call.string("note").trim()
        return Json.profile(call, call.me, call.me.id)
    }

    /** The links replace the old ones; a blank link is dropped, an unknown platform refused. */
    fun updateSocialLinks(call: Call): Any {
        val links = call.body["links"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError(400, "validation_error", "links is required", mapOf("field" to "links"))
        val values = links.entrySet().associate { (key, value) -> key.lowercase() to value.asString.trim() }
        values.keys.firstOrNull { it !in platforms }?.let { throw ApiError(400, "validation_error", "Unknown platform $it") }
        call.me.socialLinks.clear()
        call.me.socialLinks.putAll(values.filterValues { it.isNotEmpty() })
        return Json.profile(call, call.me, call.me.id)
    }

    fun updateSocialOrder(call: Call): Any {
        val order = call.body["order"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.lowercase() }
            ?: throw ApiError(400, "validation_error", "order is required", mapOf("field" to "order"))
        call.me.socialOrder = order.filter { it in platforms }.distinct()
        return Json.profile(call, call.me, call.me.id)
    }

    /** At most eight distinct games, kept in the order given. */
    fun updateFavoriteGames(call: Call): Any {
        val games = call.body["games"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim() }
            ?: throw ApiError(400, "validation_error", "games is required", mapOf("field" to "games"))
        val kept = games.filter { it.isNotEmpty() }.distinct()
        if (kept.size > 8) throw ApiError(400, "validation_error", "At most 8 games", mapOf("field" to "games"))
        call.me.favoriteGames = kept
        return Json.profile(call, call.me, call.me.id)
    }

    /** The layout replaces the saved one; its social order, when sent, is the one `me/social-order` keeps. */
    fun updateProfileLayout(call: Call): Any {
        @Suppress("UNCHECKED_CAST")
        val layout = Json.gson.fromJson(call.body, Map::class.java) as Map<String, Any?>
        (layout["socialOrder"] as? List<*>)?.let { order -> call.me.socialOrder = order.map { it.toString().lowercase() }.filter { it in platforms }.distinct() }
        call.me.profileLayout = layout.filterKeys { it != "socialOrder" }.filterValues { it != null }
        return Json.profile(call, call.me, call.me.id)
    }

    fun showcase(call: Call): Any = showcase(user(call))

    /** What the profile shows off: "steam", "spotify" or "none"; no music service is linked here. */
    fun setShowcaseMode(call: Call): Any {
        val mode = call.string("mode")
        if (mode !in setOf("steam", "spotify", "none")) throw ApiError(400, "validation_error", "mode is invalid", mapOf("field" to "mode"))
        call.me.showcaseMode = mode
        return showcase(call.me)
    }

    private fun showcase(user: User): Map<String, Any?> = linkedMapOf("mode" to user.showcaseMode, "track" to null, "musicAvailable" to false)

    /** The gifts a user holds, newest first; others don't see the hidden ones or an anonymous sender. */
    fun gifts(call: Call): Any {
        val user = user(call)
        return call.store.receivedGifts
            .filter { it.recipientId == user.id && (user.id == call.me.id || !it.hidden) }
            .sortedByDescending { it.id }
            .map { gift(call, it) }
    }

    /** The holder sells a gift for its payout (the price less the commission), credited to their coins. */
    fun sellGift(call: Call): Any {
        val gift = ownGift(call)
        val payout = giftPayout(call, gift)
        call.store.receivedGifts -= gift
        call.me.coins += payout
        return linkedMapOf("payout" to payout, "balance" to call.me.coins)
    }

    fun setGiftHidden(call: Call): Any {
        ownGift(call).hidden = call.bool("hidden")
        return Unit
    }

    private fun ownGift(call: Call): ReceivedGift {
        val id = call.pathLong("giftId")
        return call.store.receivedGifts.firstOrNull { it.id == id && it.recipientId == call.me.id }
            ?: throw ApiError(404, "gift_not_found", "No such gift")
    }

    private fun giftKind(call: Call, gift: ReceivedGift): GiftItem = call.store.giftShop.first { it.code == gift.code }

    private fun giftPayout(call: Call, gift: ReceivedGift): Int =
        giftKind(call, gift).price - giftKind(call, gift).price * call.store.giftCommissionPercent / 100

    private fun gift(call: Call, gift: ReceivedGift): Map<String, Any?> {
        val kind = giftKind(call, gift)
        val sender = call.store.user(gift.senderId)?.takeUnless { gift.anonymous }
        return linkedMapOf(
            "id" to gift.id,
            "code" to kind.code,
            "nameRu" to kind.nameRu,
            "nameEn" to kind.nameEn,
            "nameDe" to kind.nameDe,
            "price" to kind.price,
            "source" to gift.source,
            "message" to gift.text,
            "anonymous" to gift.anonymous,
            "hidden" to gift.hidden,
            "createdAt" to gift.createdAt.toString(),
            "sender" to sender?.let { linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId) },
            "payout" to giftPayout(call, gift),
        )
    }

    private fun friendState(call: Call, userId: String): Map<String, Any?> {
        val me = call.me.id
        val store = call.store
        val outgoing = store.friendRequests.firstOrNull { it.fromId == me && it.toId == userId }
        val incoming = store.friendRequests.firstOrNull { it.fromId == userId && it.toId == me }
        return when {
            pair(me, userId) in store.friendships -> linkedMapOf("status" to "friends", "requestId" to null)
            outgoing != null -> linkedMapOf("status" to "outgoing", "requestId" to outgoing.id)
            incoming != null -> linkedMapOf("status" to "incoming", "requestId" to incoming.id)
            else -> linkedMapOf("status" to "none", "requestId" to null)
        }
    }

    private fun likeState(call: Call, user: User): Map<String, Any?> = linkedMapOf(
        "count" to call.store.profileLikes.count { it.second == user.id },
        "likedByMe" to ((call.me.id to user.id) in call.store.profileLikes),
    )

    private fun user(call: Call): User =
        call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")

    /** The other party of a follow, like, block or friendship: never the caller. */
    private fun other(call: Call): User {
        val user = user(call)
        if (user.id == call.me.id) throw ApiError(400, "self_action", "Not possible on yourself")
        return user
    }

    private fun pair(a: String, b: String): Pair<String, String> = if (a < b) a to b else b to a
}
