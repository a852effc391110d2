package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant

/** How stored records go over the wire: field names as the client's DTOs declare them. */
internal object Json {
    /** Nulls are written too, so every field of a DTO is present. */
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    fun parse(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /** A picture [key] the account uploaded, which the program fetches at `media?key=`; null for a default art id or none. */
    fun uploaded(store: Store, key: String?): String? = key?.takeIf { it in store.uploads }

    /** A UserProfile as [viewerId] sees it: e-mail and birth date only to the account itself. */
    fun profile(call: Call, user: User, viewerId: String): Map<String, Any?> {
        val store = call.store
        val self = user.id == viewerId
        val level = 1 + user.levelXp / 20
        return linkedMapOf(
            "userId" to user.id,
            "displayName" to user.displayName,
            "email" to if (self) user.email else "",
            "username" to user.username,
            "bio" to user.bio,
            "avatarId" to user.avatarId,
            "coverId" to user.coverId,
            "avatarUri" to uploaded(store, user.avatarId),
            "coverUri" to uploaded(store, user.coverId),
            "avatarFrameId" to user.avatarFrameId,
            "equippedTitle" to "",
            "profileLayout" to (user.profileLayout + user.socialOrder.takeIf { it.isNotEmpty() }?.let { mapOf("socialOrder" to it) }.orEmpty())
                .takeIf { it.isNotEmpty() },
            "favoriteGames" to user.favoriteGames,
            "posts" to store.userPosts(user.id).size,
            "followers" to store.follows.count { it.second == user.id },
            "following" to store.follows.count { it.first == user.id },
            "likes" to store.userPosts(user.id).sumOf { it.likedBy.size },
            "birthDate" to if (self) user.birthDate else null,
            "countryCode" to user.countryCode,
            "languageCode" to user.languageCode,
            "isFollowing" to if (self) null else store.isFollowing(viewerId, user.id),
            "profileNote" to user.profileNote,
            "role" to user.role,
            "isOnline" to call.hub.isOnline(user.id),
            "isBanned" to (user.ban?.let { it.until == null || it.until.isAfter(call.now) } ?: false),
            "isFrozen" to isFrozen(user, call.now),
            "freeze" to user.freeze?.let { freeze(it, call.now) },
            "canMessage" to !self,
            "messagePolicy" to "everyone",
            "socialLinks" to user.socialLinks,
            "activeGame" to user.activeGame,
            "activeGameSeconds" to (user.activeGameSince?.let { Duration.between(it, call.now).seconds } ?: 0L),
            "level" to level,
            "levelTier" to "grey",
            "levelBadge" to false,
            "badge" to null,
            "levelXp" to user.levelXp % 20,
            "levelXpForNext" to 20,
        )
    }

    fun isFrozen(user: User, now: Instant): Boolean =
        user.freeze?.let { it.until == null || it.until.isAfter(now) } ?: false

    /** A FreezeStatus; with no freeze, an unfrozen one. */
    fun freeze(freeze: Freeze?, now: Instant): Map<String, Any?> = linkedMapOf(
        "frozen" to (freeze != null && (freeze.until == null || freeze.until.isAfter(now))),
        "id" to (freeze?.id ?: 0L),
        "reason" to freeze?.reason,
        "until" to freeze?.until?.toString(),
        "createdAt" to freeze?.createdAt?.toString(),
        "appealStatus" to freeze?.appealStatus,
    )

    /** The author fields a post, comment or stream carries. */
    private fun author(call: Call, userId: String): Map<String, Any?> {
        val author = call.store.user(userId)
        return linkedMapOf(
            "authorUserId" to userId,
            "authorDisplayName" to author?.displayName.orEmpty(),
            "authorUsername" to author?.username.orEmpty(),
            "authorAvatarId" to author?.avatarId.orEmpty(),
            "authorAvatarUri" to uploaded(call.store, author?.avatarId),
        )
    }

    fun post(call: Call, post: PostRecord, viewerId: String): Map<String, Any?> {
        val author = call.store.user(post.authorId)
        val community = post.communityId?.let { call.store.community(it) }
        return linkedMapOf<String, Any?>("id" to post.id) + author(call, post.authorId) + linkedMapOf(
            "text" to post.text,
            "mediaUri" to post.mediaIds.firstOrNull(),
            "thumbnailUri" to null,
            "likes" to post.likedBy.size,
            "likedByMe" to (viewerId in post.likedBy),
            "views" to post.viewedBy.size,
            "viewerPreview" to emptyList<Any>(),
            "comments" to call.store.comments.filter { it.postId == post.id }.map { comment(call, it) },
            "createdAt" to post.createdAt.toString(),
            "authorAvatarFrameId" to (author?.avatarFrameId ?: "pickle_neon"),
            "authorRole" to (author?.role ?: "user"),
            "authorBadge" to null,
            "pinned" to post.pinned,
            "poll" to post.poll?.let { poll(it, viewerId) },
            "media" to post.mediaIds.map { mapOf("uri" to it, "thumbnailUri" to null, "contentType" to "") },
            "authorFrozen" to (author?.let { isFrozen(it, call.now) } ?: false),
            "freezeExempt" to false,
            "communityId" to community?.id,
            "communityName" to community?.name.orEmpty(),
            "communityUsername" to community?.username.orEmpty(),
            "communityAvatarUri" to uploaded(call.store, community?.avatarId),
        )
    }

    fun poll(poll: PollRecord, viewerId: String): Map<String, Any?> = linkedMapOf(
        "id" to poll.id,
        "question" to poll.question,
        "options" to poll.options.map { (id, text) -> mapOf("id" to id, "text" to text, "votes" to poll.votes.values.count { it == id }) },
        "totalVotes" to poll.votes.size,
        "myOptionId" to poll.votes[viewerId],
    )

    fun comment(call: Call, comment: CommentRecord): Map<String, Any?> {
        val author = call.store.user(comment.authorId)
        val replyTo = call.store.comments.firstOrNull { it.id == comment.replyToCommentId }?.let { call.store.user(it.authorId) }
        return linkedMapOf<String, Any?>("id" to comment.id) + author(call, comment.authorId) + linkedMapOf(
            "authorRole" to (author?.role ?: "user"),
            "text" to comment.text,
            "replyToCommentId" to comment.replyToCommentId,
            "replyToDisplayName" to replyTo?.displayName.orEmpty(),
            "replyToUsername" to replyTo?.username.orEmpty(),
            "authorAvatarFrameId" to (author?.avatarFrameId ?: "pickle_neon"),
            "createdAt" to comment.createdAt.toString(),
            "likes" to comment.likedBy.size,
            "dislikes" to comment.dislikedBy.size,
            "likedByMe" to (call.me.id in comment.likedBy),
            "dislikedByMe" to (call.me.id in comment.dislikedBy),
            "pinned" to comment.pinned,
            "mediaUri" to comment.mediaId,
        )
    }

    fun stream(call: Call, stream: StreamRecord, viewerId: String): Map<String, Any?> {
        return linkedMapOf<String, Any?>("id" to stream.id) + author(call, stream.authorId) + linkedMapOf(
            "title" to stream.title,
            "description" to stream.description,
            "category" to stream.category,
            "sourceType" to stream.sourceType,
            "coverMode" to if (stream.coverMediaId.isEmpty()) "auto" else "custom",
            "quality" to stream.quality,
            "microphoneEnabled" to stream.microphoneEnabled,
            "visibility" to "public",
            "orientation" to stream.orientation,
            "ingestStatus" to stream.ingestStatus,
            "coverMediaId" to stream.coverMediaId,
            "coverUri" to stream.coverMediaId.ifEmpty { null },
            "status" to stream.status,
            "viewerCount" to stream.viewers.size.toLong(),
            "reactionCount" to stream.likedBy.size.toLong(),
            "chatCount" to stream.chat.size.toLong(),
            "coinsEarned" to stream.coinsEarned,
            "giftsReceived" to stream.gifts.size.toLong(),
            "myReaction" to if (viewerId in stream.likedBy) "like" else "",
            "isFollowingAuthor" to call.store.isFollowing(viewerId, stream.authorId),
            "playbackUrl" to if (stream.ingest != null) "${call.origin}hls/${stream.id}/index.m3u8" else "",
            "watchUrl" to "",
            "startedAt" to stream.startedAt.toString(),
            "endedAt" to stream.endedAt?.toString(),
            "platforms" to emptyList<Any>(),
            "isPaused" to stream.isPaused,
            "chatSlowSeconds" to stream.chatSlowSeconds,
            "chatFollowersOnly" to stream.chatFollowersOnly,
            "reminderCount" to stream.remindedBy.size.toLong(),
            "reminded" to (viewerId in stream.remindedBy),
            "costreamAllowed" to (stream.authorId in call.store.costreamOpen),
            "partner" to stream.partnerStreamId?.let { id -> call.store.streams.firstOrNull { it.id == id } }?.let { partner ->
                val partnerAuthor = call.store.user(partner.authorId)
                linkedMapOf(
                    "costreamId" to stream.costreamId,
                    "isHost" to stream.costreamHost,
                    "streamId" to partner.id,
                    "playbackUrl" to if (partner.ingest != null) "${call.origin}hls/${partner.id}/index.m3u8" else "",
                    "authorUserId" to partner.authorId,
                    "authorUsername" to partnerAuthor?.username,
                    "authorDisplayName" to partnerAuthor?.displayName,
                    "orientation" to partner.orientation,
                )
            },
            "scheduledAt" to stream.scheduledAt?.toString(),
            // Only the host learns where to send the video.
            "rtmpServerUrl" to stream.ingest?.serverUrl?.takeIf { viewerId == stream.authorId },
            "streamKey" to stream.ingest?.let { stream.id.toString() }?.takeIf { viewerId == stream.authorId },
        )
    }

    /** `stream_state` on the stream's chat socket: what watchers refresh from. */
    fun streamState(stream: StreamRecord): Map<String, Any?> = linkedMapOf(
        "type" to "stream_state",
        "streamId" to stream.id,
        "status" to stream.status,
        "ingestStatus" to stream.ingestStatus,
        "viewerCount" to stream.viewers.size.toLong(),
        "reactionCount" to stream.likedBy.size.toLong(),
        "chatCount" to stream.chat.size.toLong(),
        "isPaused" to stream.isPaused,
        "chatSlowSeconds" to stream.chatSlowSeconds,
        "chatFollowersOnly" to stream.chatFollowersOnly,
        "coinsEarned" to stream.coinsEarned,
        "giftsReceived" to stream.gifts.size.toLong(),
        "title" to stream.title,
        "category" to stream.category,
    )

    /** A LiveStreamChatMessage; the stand-in's own lines have source "pickle" and their id as external id. */
    fun streamChat(call: Call, line: StreamChatRecord): Map<String, Any?> {
        val author = call.store.user(line.authorId)
        return linkedMapOf(
            "id" to line.id,
            "streamId" to line.streamId,
            "kind" to "text",
            "source" to "pickle",
            "externalMessageId" to line.id.toString(),
            "authorUserId" to line.authorId,
            "authorDisplayName" to author?.displayName.orEmpty(),
            "authorUsername" to author?.username.orEmpty(),
            "authorAvatarId" to author?.avatarId.orEmpty(),
            "authorRole" to (author?.role ?: "user"),
            "text" to line.text,
            "replyToSource" to if (line.replyToExternalId.isEmpty()) "" else "pickle",
            "replyToExternalId" to line.replyToExternalId,
            "replyToAuthorUsername" to line.replyToAuthorUsername,
            "replyToText" to line.replyToText,
            "createdAt" to line.createdAt.toString(),
            "isPinned" to (call.store.streams.firstOrNull { it.id == line.streamId }?.pinnedLineId == line.id),
        )
    }

    fun notification(call: Call, n: NotificationRecord): Map<String, Any?> {
        val actor = n.actorId?.let(call.store::user)
        return linkedMapOf(
            "id" to n.id,
            "type" to n.type,
            "entityId" to n.entityId,
            "payload" to n.payload,
            "readAt" to n.readAt?.toString(),
            "createdAt" to n.createdAt.toString(),
            "actorUserId" to actor?.id,
            "actorDisplayName" to actor?.displayName,
            "actorUsername" to actor?.username,
            "actorAvatarId" to actor?.avatarId,
            "actorAvatarUri" to uploaded(call.store, actor?.avatarId),
            "actorAvatarFrameId" to actor?.avatarFrameId,
        )
    }

    fun call(call: Call, record: CallRecord): Map<String, Any?> {
        val caller = call.store.user(record.callerId)
        return linkedMapOf(
            "id" to record.id,
            "callerId" to record.callerId,
            "calleeId" to record.calleeId,
            "state" to record.state,
            "reason" to record.reason,
            "callerName" to caller?.displayName.orEmpty(),
            "callerAvatarUri" to uploaded(call.store, caller?.avatarId),
            "callerAvatarId" to caller?.avatarId,
            "callerAvatarFrameId" to caller?.avatarFrameId,
            "startedAt" to record.startedAt.toString(),
            "answeredAt" to record.answeredAt?.toString(),
        )
    }

    fun picture(picture: Picture): Map<String, Any?> = linkedMapOf("id" to picture.id, "url" to picture.url)
}
