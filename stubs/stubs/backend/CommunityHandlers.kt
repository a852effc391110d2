package stubs.backend

import java.time.Instant

/**
 * Communities: open ones are joined at once, private ones by a request an admin approves or by an
 * invite link. Members write in the general chat or a topic; a muted member, a read-only topic
 * (for those who don't manage topics) and slow mode refuse a message. New messages go to every
 * member's socket as `community_message`; joins, requests and role changes as `community_refresh`
 * and `community_join_request`.
 */
internal class CommunityHandlers {
    /** Every community whose name or username holds `q`; `scope=mine` keeps the caller's own. */
    fun list(call: Call): Any {
        val q = call.query("q")?.lowercase().orEmpty()
        return call.store.communities
            .filter { q in it.name.lowercase() || q in it.username.lowercase() }
            .filter { call.query("scope") != "mine" || call.me.id in it.members }
            .map { view(call, it) }
    }

    fun create(call: Call): Any {
        val name = call.string("name").trim()
        if (name.length !in 2..80) throw ApiError(400, "invalid_community_name", "A community name is 2 to 80 characters")
        val username = checkUsername(call, call.optString("username").orEmpty().trim().removePrefix("@"), null)
        val community = CommunityRecord(call.store.nextId(), call.me.id, name, username, call.now)
        community.description = call.optString("description").orEmpty().trim()
        community.avatarId = call.optString("avatarMediaId")
        community.members[call.me.id] = CommunityMemberRecord(call.me.id, "owner", call.now)
        call.body["inviteUserIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { call.store.user(it.asString) }
            ?.forEach { community.members[it.id] = CommunityMemberRecord(it.id, "member", call.now) }
        call.store.communities += community
        return view(call, community)
    }

    fun get(call: Call): Any = view(call, community(call))

    fun byUsername(call: Call): Any = view(
        call,
        call.store.communities.firstOrNull { it.username.isNotEmpty() && it.username.equals(call.path("username"), ignoreCase = true) }
            ?: throw ApiError(404, "community_not_found", "Community not found"),
    )

    /** Open communities only; a private one takes a request or an invite. */
    fun join(call: Call): Any {
        val community = community(call)
        if (call.me.id in community.members) return view(call, community)
        checkNotBanned(call, community)
        if (community.isPrivate) throw ApiError(403, "community_private", "This community is private")
        addMember(call, community, call.me.id)
        return view(call, community)
    }

    fun leave(call: Call): Any {
        val community = community(call)
        if (community.ownerId == call.me.id) throw ApiError(400, "owner_cannot_leave", "The owner cannot leave")
        community.members -= call.me.id
        refresh(call, community)
        return Unit
    }

    /** The communities the caller and `userId` are both members of. */
    fun common(call: Call): Any = mapOf(
        "communities" to call.store.communities.filter { call.me.id in it.members && call.path("userId") in it.members }
            .map { mapOf("id" to it.id, "name" to it.name, "avatarUri" to Json.uploaded(call.store, it.avatarId), "memberCount" to it.members.size) },
    )

    /** The caller joins the community of the world `roomId` (unless banned there) and gets the world's community. */
    fun joinWorld(call: Call): Any {
        val world = call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
        val community = world.communityId?.let { call.store.community(it) } ?: throw ApiError(404, "community_not_found", "Community not found")
        checkNotBanned(call, community)
        addMember(call, community, call.me.id)
        return worldCommunity(call, world)!!
    }

    fun requestJoin(call: Call): Any {
        val community = community(call)
        if (call.me.id in community.members) throw ApiError(409, "already_member", "You are already a member")
        checkNotBanned(call, community)
        community.requests[call.me.id] = call.now
        for (member in community.members.keys.filter { "manage_requests" in rights(community, it) }) {
            call.hub.emit(member, mapOf("type" to "community_join_request", "communityId" to community.id))
        }
        return view(call, community)
    }

    fun cancelRequest(call: Call): Any {
        community(call).requests -= call.me.id
        return Unit
    }

    fun joinRequests(call: Call): Any {
        val community = managed(call, "manage_requests")
        return community.requests.mapNotNull { (userId, at) ->
            call.store.user(userId)?.let { person(call, it) + ("createdAt" to at.toString()) }
        }
    }

    fun decideRequest(call: Call): Any {
        val community = managed(call, "manage_requests")
        val userId = call.path("userId")
        community.requests.remove(userId) ?: throw ApiError(404, "not_found", "No such request")
        if (call.bool("approve")) addMember(call, community, userId)
        call.hub.emit(userId, mapOf("type" to "community_refresh", "communityId" to community.id))
        return Unit
    }

    fun invites(call: Call): Any {
        val community = community(call)
        if (call.me.id !in community.members) throw ApiError(403, "not_a_member", "Join the community first")
        val rights = rights(community, call.me.id)
        return community.invites
            .filter { "manage_invites" in rights || ("create_invites" in rights && it.createdById == call.me.id) }
            .map { invite(call, it) }
    }

    fun createInvite(call: Call): Any {
        val community = managed(call, "create_invites")
        val expiresAt = call.optString("expiresAt")?.let { Instant.parse(it) }
            ?: when (call.optString("expiresIn")) {
                "1h" -> call.now.plusSeconds(3600)
                "1d" -> call.now.plusSeconds(86_400)
                "7d" -> call.now.plusSeconds(7 * 86_400L)
                "30d" -> call.now.plusSeconds(30 * 86_400L)
                else -> null
            }
        val code = Secrets.token(12).filter(Char::isLetterOrDigit).take(10)
        val record = CommunityInviteRecord(
            call.store.nextId(), code, call.optString("name").orEmpty().trim(), call.me.id, expiresAt,
            call.body["maxUses"]?.asInt ?: 0, call.now,
        )
        community.invites += record
        return invite(call, record)
    }

    fun updateInvite(call: Call): Any {
        val community = managed(call, "manage_invites")
        val record = community.invites.firstOrNull { it.id == call.pathLong("inviteId") }
            ?: throw ApiError(404, "invite_not_found", "No such link")
        record.disabled = call.bool("disabled")
        return invite(call, record)
    }

    fun deleteInvite(call: Call): Any {
        val community = managed(call, "manage_invites")
        if (!community.invites.removeIf { it.id == call.pathLong("inviteId") }) throw ApiError(404, "invite_not_found", "No such link")
        return Unit
    }

    fun invitePreview(call: Call): Any {
        val (community, record) = byCode(call)
        return linkedMapOf(
            "community" to view(call, community),
            "status" to status(call, record),
            "name" to record.name,
            "expiresAt" to record.expiresAt?.toString(),
            "banned" to (call.me.id in community.bans),
        )
    }

    fun acceptInvite(call: Call): Any {
        val (community, record) = byCode(call)
        if (call.me.id in community.members) return view(call, community)
        checkNotBanned(call, community)
        if (status(call, record) != "active") throw ApiError(410, "invite_inactive", "This link no longer works")
        record.uses += 1
        community.requests -= call.me.id
        addMember(call, community, call.me.id)
        return view(call, community)
    }

    /** The community chat list: every community the caller is in, latest activity first. */
    fun chats(call: Call): Any = call.store.communities
        .filter { call.me.id in it.members }
        .map { community ->
            val last = visible(call, community).lastOrNull()
            linkedMapOf(
                "communityId" to community.id,
                "name" to community.name,
                "username" to community.username,
                "avatarUri" to Json.uploaded(call.store, community.avatarId),
                "memberCount" to community.members.size,
                "lastMessage" to last?.body.orEmpty(),
                "lastMediaKind" to last?.mediaKind?.takeIf { it.isNotEmpty() },
                "lastSender" to last?.let { call.store.user(it.senderId)?.displayName }.orEmpty(),
                "unread" to (listOf<Long?>(null) + community.topics.map { it.id }).sumOf { unread(call, community, it) },
                "pinned" to false,
                "muted" to false,
                "updatedAt" to (last?.createdAt ?: community.createdAt).toString(),
                "role" to community.members.getValue(call.me.id).role,
            )
        }
        .sortedByDescending { it["updatedAt"] as String }

    /**
     * A page of one topic (no `topicId` = the general chat), newest last, with what the caller may
     * do there. Reading the newest page marks the topic read. A private community shows it to
     * members only.
     */
    fun messages(call: Call): Any {
        val community = community(call)
        val me = call.me.id
        val member = community.members[me]
        if (member == null && community.isPrivate) throw ApiError(403, "community_private", "This community is private")
        val topicId = call.queryLong("topicId")
        val topic = topicId?.let { topic(community, it) }
        val limit = call.queryInt("limit", 30).coerceIn(1, 100)
        val beforeId = call.queryLong("beforeId")
        val all = visible(call, community).filter { it.topicId == topicId }
        val older = all.filter { beforeId == null || it.id < beforeId }
        if (member != null && beforeId == null) all.lastOrNull()?.let { community.reads[me to topicId] = it.id }
        val rights = if (member == null) emptyList() else rights(community, me)
        val slowMode = topic?.slowModeSeconds ?: community.slowModeSeconds
        val wait = community.lastSent[me to topicId]?.let { slowMode - (call.now.epochSecond - it.epochSecond) } ?: 0
        return linkedMapOf(
            "community" to view(call, community),
            "messages" to older.takeLast(limit).map { message(call, it, me) },
            "pinned" to all.filter { it.pinned }.map { message(call, it, me) },
            "hasMore" to (older.size > limit),
            "canSendText" to ("send_text" in rights),
            "canSendPhotos" to ("send_photos" in rights),
            "canSendVideos" to ("send_videos" in rights),
            "canSendGifs" to ("send_gifs" in rights),
            "canSendVoice" to ("send_voice" in rights),
            "canPin" to ("pin_messages" in rights),
            "isAdmin" to (member?.role == "admin"),
            "isOwner" to (member?.role == "owner"),
            "isMember" to (member != null),
            "mutedUntil" to mutedUntil(call, member)?.toString(),
            "permissions" to rights,
            "topic" to topic?.let { topic(call, community, it) },
            "slowModeSeconds" to slowMode,
            "slowModeWaitSeconds" to wait.coerceAtLeast(0),
        )
    }

    /** A resend with the same clientId returns the stored message instead of a second one. */
    fun send(call: Call): Any {
        val community = community(call)
        val me = call.me.id
        val member = community.members[me] ?: throw ApiError(403, "not_a_member", "Join the community first")
        val rights = rights(community, me)
        val clientId = call.string("clientId")
        call.store.communityMessages.firstOrNull { it.communityId == community.id && it.senderId == me && it.clientId == clientId }
            ?.let { return message(call, it, me) }
        if (mutedUntil(call, member) != null) throw ApiError(403, "muted", "You are muted in this community")
        val topicId = call.body["topicId"]?.takeUnless { it.isJsonNull }?.asLong
        val topic = topicId?.let { topic(community, it) }
        if (topic?.readOnly == true && "manage_topics" !in rights) {
            throw ApiError(403, "topic_read_only", "Only topic managers write in this topic")
        }
        val slowMode = topic?.slowModeSeconds ?: community.slowModeSeconds
        val wait = community.lastSent[me to topicId]?.let { slowMode - (call.now.epochSecond - it.epochSecond) } ?: 0
        if (wait > 0) throw ApiError(429, "slow_mode", "Slow mode: wait $wait s")
        val body = call.optString("body").orEmpty().trim()
        val mediaId = call.optString("mediaId")?.takeIf { it.isNotEmpty() }
        if (body.isEmpty() && mediaId == null) throw ApiError(400, "validation_error", "A message needs text or media")
        val kind = call.optString("mediaKind").orEmpty()
        val needed = if (mediaId == null) "send_text" else mapOf("gif" to "send_gifs", "voice" to "send_voice", "video" to "send_videos")[kind] ?: "send_photos"
        if (needed !in rights) throw ApiError(403, "not_allowed", "The community settings don't allow members to do this")
        val rule = if (member.role == "member") automodRule(community, body) else null
        if (rule != null) {
            val action = community.automod?.get("action")?.asString ?: "delete"
            community.automodLog += linkedMapOf(
                "id" to call.store.nextId(), "userId" to me, "displayName" to call.me.displayName, "username" to call.me.username,
                "rule" to rule, "action" to action, "excerpt" to body.take(80), "createdAt" to call.now.toString(),
            )
            if (action == "mute") {
                member.mutedUntil = call.now.plusSeconds((community.automod?.get("muteMinutes")?.asLong ?: 10L) * 60)
                throw ApiError(403, "automod_muted", "The community's automoderation muted you")
            }
            if (action == "delete") throw ApiError(403, "automod_blocked", "The community's automoderation stopped this message")
        }
        val replyTo = call.body["replyToId"]?.takeUnless { it.isJsonNull }?.asLong
        val record = CommunityMessageRecord(call.store.nextId(), community.id, topicId, me, clientId, body, mediaId, kind, replyTo, call.now)
        call.store.communityMessages += record
        community.lastSent[me to topicId] = call.now
        community.reads[me to topicId] = record.id
        for (userId in community.members.keys) {
            call.hub.emit(userId, mapOf("type" to "community_message", "communityId" to community.id, "message" to message(call, record, userId)))
        }
        return message(call, record, me)
    }

    /** Copies messages the caller can see (direct, or `sourceCommunityId`'s) into this chat or its `topicId`, an optional comment first. */
    fun forward(call: Call): Any {
        val community = community(call)
        val me = call.me.id
        val member = community.members[me] ?: throw ApiError(403, "not_a_member", "Join the community first")
        if (mutedUntil(call, member) != null) throw ApiError(403, "muted", "You are muted in this community")
        if ("send_text" !in rights(community, me)) throw ApiError(403, "not_allowed", "The community settings don't allow members to do this")
        val sources = forwardSources(call)
        val topicId = call.body["topicId"]?.takeUnless { it.isJsonNull }?.asLong?.also { topic(community, it) }
        val clientId = call.string("clientId")
        val comment = call.optString("comment")?.trim().orEmpty()
        val created = buildList {
            if (comment.isNotEmpty()) add(CommunityMessageRecord(call.store.nextId(), community.id, topicId, me, "$clientId:comment", comment, null, "", null, call.now))
            sources.forEachIndexed { index, source ->
                add(
                    CommunityMessageRecord(call.store.nextId(), community.id, topicId, me, "$clientId:$index", source.text, source.mediaId, source.mediaKind, null, call.now)
                        .also { it.forwardedFromId = source.senderId },
                )
            }
        }
        call.store.communityMessages += created
        for (record in created) for (userId in community.members.keys) {
            call.hub.emit(userId, mapOf("type" to "community_message", "communityId" to community.id, "message" to message(call, record, userId)))
        }
        return mapOf("messages" to created.map { message(call, it, me) })
    }

    /** An empty `reaction` takes the caller's reaction back. */
    fun react(call: Call): Any {
        val (community, record) = message(call)
        val reaction = call.string("reaction")
        if (reaction.isEmpty()) record.reactions -= call.me.id else record.reactions[call.me.id] = reaction
        refresh(call, community)
        return message(call, record, call.me.id)
    }

    fun pin(call: Call): Any = setPinned(call, true)

    fun unpin(call: Call): Any = setPinned(call, false)

    private fun setPinned(call: Call, pinned: Boolean): Any {
        val (community, record) = message(call)
        if ("pin_messages" !in rights(community, call.me.id)) throw ApiError(403, "forbidden", "Not enough permissions")
        record.pinned = pinned
        refresh(call, community)
        return Unit
    }

    /** For everyone: one's own messages, or any with `delete_messages`; for oneself: any. */
    fun deleteMessages(call: Call): Any {
        val community = community(call)
        val ids = call.body["messageIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong }.orEmpty()
        removeMessages(call, community, visible(call, community).filter { it.id in ids }, ids.size, call.bool("forEveryone"))
        return Unit
    }

    fun deleteMessage(call: Call): Any {
        val (community, record) = message(call)
        removeMessages(call, community, listOf(record), 1, true)
        return Unit
    }

    private fun removeMessages(call: Call, community: CommunityRecord, records: List<CommunityMessageRecord>, expected: Int, everyone: Boolean) {
        if (records.size != expected) throw ApiError(404, "message_not_found", "No such message")
        if (everyone && records.any { it.senderId != call.me.id } && "delete_messages" !in rights(community, call.me.id)) {
            throw ApiError(403, "message_delete_forbidden", "This message cannot be deleted")
        }
        if (everyone) call.store.communityMessages -= records.toSet() else records.forEach { it.hiddenFor += call.me.id }
        if (everyone) refresh(call, community) else call.hub.emit(call.me.id, mapOf("type" to "community_refresh", "communityId" to community.id))
    }

    private fun message(call: Call): Pair<CommunityRecord, CommunityMessageRecord> {
        val community = community(call)
        if (call.me.id !in community.members) throw ApiError(403, "not_a_member", "Join the community first")
        val id = call.pathLong("messageId")
        return community to (visible(call, community).firstOrNull { it.id == id } ?: throw ApiError(404, "message_not_found", "No such message"))
    }

    fun topics(call: Call): Any {
        val community = community(call)
        return linkedMapOf(
            "topics" to community.topics.map { topic(call, community, it) },
            "generalUnread" to unread(call, community, null),
        )
    }

    fun createTopic(call: Call): Any {
        val community = managed(call, "manage_topics")
        if (community.topics.size >= 25) throw ApiError(400, "topic_limit_reached", "A community can have at most 25 topics")
        val topic = CommunityTopicRecord(call.store.nextId(), "", (community.topics.maxOfOrNull { it.position } ?: 0) + 1)
        community.topics += topic
        return topic(call, community, editTopic(call, topic))
    }

    fun updateTopic(call: Call): Any {
        val community = managed(call, "manage_topics")
        return topic(call, community, editTopic(call, topic(community, call.pathLong("topicId"))))
    }

    fun deleteTopic(call: Call): Any {
        val community = managed(call, "manage_topics")
        val topic = topic(community, call.pathLong("topicId"))
        community.topics -= topic
        call.store.communityMessages.removeIf { it.communityId == community.id && it.topicId == topic.id }
        refresh(call, community)
        return Unit
    }

    fun members(call: Call): Any {
        val community = community(call)
        if (call.me.id !in community.members && community.isPrivate) throw ApiError(403, "community_private", "This community is private")
        return community.members.values.mapNotNull { member ->
            call.store.user(member.userId)?.let {
                person(call, it) + linkedMapOf(
                    "role" to member.role,
                    "mutedUntil" to mutedUntil(call, member)?.toString(),
                    "joinedAt" to member.joinedAt.toString(),
                )
            }
        }
    }

    /** Only the owner makes or unmakes admins. */
    fun setRole(call: Call): Any {
        val community = community(call)
        if (community.ownerId != call.me.id) throw ApiError(403, "owner_only", "Only the community owner can do that")
        val role = call.string("role").takeIf { it == "admin" || it == "member" }
            ?: throw ApiError(400, "validation_error", "role must be admin or member")
        target(call, community).role = role
        refresh(call, community)
        return view(call, community)
    }

    fun add(call: Call): Any {
        val community = managed(call, "add_members")
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        if (user.id in community.bans) throw ApiError(403, "member_banned", "That member is blocked from the community")
        addMember(call, community, user.id)
        return Unit
    }

    fun kick(call: Call): Any {
        val community = managed(call, "kick_members")
        community.members -= target(call, community).userId
        call.hub.emit(call.path("userId"), mapOf("type" to "community_refresh", "communityId" to community.id))
        refresh(call, community)
        return Unit
    }

    fun ban(call: Call): Any {
        val community = managed(call, "ban_members")
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        if (community.members[user.id]?.let { outranks(call, community, it) } == false) throw ApiError(403, "cannot_ban", "That person cannot be blocked")
        community.members -= user.id
        community.requests -= user.id
        community.bans[user.id] = call.optString("reason").orEmpty().trim() to call.now
        call.hub.emit(user.id, mapOf("type" to "community_refresh", "communityId" to community.id))
        refresh(call, community)
        return Unit
    }

    fun unban(call: Call): Any {
        val community = managed(call, "ban_members")
        community.bans.remove(call.path("userId")) ?: throw ApiError(404, "not_found", "No such ban")
        return Unit
    }

    fun bans(call: Call): Any {
        val community = managed(call, "ban_members")
        return community.bans.mapNotNull { (userId, ban) ->
            call.store.user(userId)?.let {
                linkedMapOf(
                    "userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarUri" to Json.uploaded(call.store, it.avatarId),
                    "reason" to ban.first, "createdAt" to ban.second.toString(),
                )
            }
        }
    }

    /** `minutes` 0 lifts the mute. */
    fun mute(call: Call): Any {
        val community = managed(call, "mute_members")
        val member = target(call, community)
        val minutes = call.body["minutes"]?.asLong ?: 0L
        member.mutedUntil = if (minutes > 0) call.now.plusSeconds(minutes * 60) else null
        call.hub.emit(member.userId, mapOf("type" to "community_refresh", "communityId" to community.id))
        return Unit
    }

    fun updateProfile(call: Call): Any {
        val community = managed(call, "edit_profile")
        val name = call.string("name").trim()
        if (name.length !in 2..80) throw ApiError(400, "invalid_community_name", "A community name is 2 to 80 characters")
        community.username = checkUsername(call, call.optString("username").orEmpty().trim().removePrefix("@"), community)
        community.name = name
        community.description = call.optString("description").orEmpty().trim()
        call.optString("color")?.let { community.color = it }
        call.optString("rules")?.let { community.rules = it }
        call.optString("avatarMediaId")?.let { community.avatarId = it }
        call.optString("bannerMediaId")?.let { community.bannerId = it }
        if (call.bool("removeBanner")) community.bannerId = null
        if (call.body.has("isPrivate")) community.isPrivate = call.bool("isPrivate")
        if (call.body.has("showDescription")) community.showDescription = call.bool("showDescription")
        if (call.body.has("showRules")) community.showRules = call.bool("showRules")
        refresh(call, community)
        return view(call, community)
    }

    /** What members may do, and the general chat's slow mode: owners and admins only. */
    fun setPermissions(call: Call): Any {
        val community = community(call)
        if (community.members[call.me.id]?.role !in listOf("owner", "admin")) throw ApiError(403, "forbidden", "Not enough permissions")
        for (key in community.memberRights.keys.toList()) {
            if (call.body.has(key)) community.memberRights[key] = call.bool(key)
        }
        community.slowModeSeconds = call.body["slowModeSeconds"]?.asInt ?: 0
        refresh(call, community)
        return view(call, community)
    }

    fun roles(call: Call): Any {
        val community = community(call)
        return linkedMapOf(
            "roles" to community.roles.sortedBy { it.position }.map { role(community, it) },
            "permissions" to ALL,
            "icons" to emptyList<String>(),
        )
    }

    /** A custom role may hold only permissions its maker holds. */
    fun createRole(call: Call): Any {
        val community = managed(call, "manage_roles")
        if (community.roles.size >= 20) throw ApiError(400, "role_limit_reached", "A community can have at most 20 roles")
        val role = CommunityRoleRecord(call.store.nextId(), "", "", "", emptyList())
        role.position = (community.roles.maxOfOrNull { it.position } ?: 0) + 1
        editRole(call, community, role)
        community.roles += role
        return role(community, role)
    }

    fun updateRole(call: Call): Any {
        val community = managed(call, "manage_roles")
        val role = community.roles.firstOrNull { it.id == call.pathLong("roleId") } ?: throw ApiError(404, "not_found", "No such role")
        editRole(call, community, role)
        refresh(call, community)
        return role(community, role)
    }

    fun deleteRole(call: Call): Any {
        val community = managed(call, "manage_roles")
        val id = call.pathLong("roleId")
        if (!community.roles.removeIf { it.id == id }) throw ApiError(404, "not_found", "No such role")
        community.members.values.filter { it.roleId == id }.forEach { it.roleId = null }
        refresh(call, community)
        return Unit
    }

    fun reorderRoles(call: Call): Any {
        val community = managed(call, "manage_roles")
        call.body["roleIds"]?.asJsonArray?.map { it.asLong }.orEmpty().forEachIndexed { index, id ->
            community.roles.firstOrNull { it.id == id }?.position = index + 1
        }
        return roles(call)
    }

    fun setCustomRole(call: Call): Any {
        val community = managed(call, "manage_roles")
        val member = target(call, community)
        val roleId = call.body["roleId"]?.takeUnless { it.isJsonNull }?.asLong
        if (roleId != null && community.roles.none { it.id == roleId }) throw ApiError(404, "not_found", "No such role")
        member.roleId = roleId
        call.hub.emit(member.userId, mapOf("type" to "community_refresh", "communityId" to community.id))
        return Unit
    }

    private fun editRole(call: Call, community: CommunityRecord, role: CommunityRoleRecord) {
        val permissions = call.body["permissions"]?.asJsonArray?.map { it.asString }.orEmpty().filter { it in ALL }
        if (!rights(community, call.me.id).containsAll(permissions)) throw ApiError(403, "permission_not_yours", "You can only give permissions you have")
        role.name = call.string("name").trim().ifEmpty { throw ApiError(400, "validation_error", "name is required") }
        role.color = call.optString("color").orEmpty()
        role.icon = call.optString("icon").orEmpty()
        role.permissions = permissions
    }

    private fun role(community: CommunityRecord, role: CommunityRoleRecord): Map<String, Any?> = linkedMapOf(
        "id" to role.id,
        "name" to role.name,
        "color" to role.color,
        "icon" to role.icon,
        "position" to role.position,
        "permissions" to role.permissions,
        "memberCount" to community.members.values.count { it.roleId == role.id },
    )

    fun automod(call: Call): Any = managed(call, "manage_automod").automod ?: DEFAULT_AUTOMOD

    fun setAutomod(call: Call): Any {
        val community = managed(call, "manage_automod")
        if (call.optString("links") !in listOf(null, "allow", "whitelist", "block") || call.optString("action") !in listOf(null, "delete", "mute", "report")) {
            throw ApiError(400, "invalid_automod", "Check the automoderation settings")
        }
        community.automod = call.body
        return call.body
    }

    fun automodLog(call: Call): Any = managed(call, "manage_automod").automodLog.asReversed()

    /** Reports of this community's messages, newest first. */
    fun reports(call: Call): Any {
        val community = managed(call, "view_reports")
        return reportsOf(call, community).asReversed().map { report ->
            val message = call.store.communityMessages.firstOrNull { it.id.toString() == report.targetId }
            val reporter = call.store.user(report.reporterId)
            val author = message?.let { call.store.user(it.senderId) }
            linkedMapOf(
                "id" to report.id,
                "messageId" to report.targetId,
                "reasons" to report.reasons,
                "comment" to report.comment,
                "status" to report.status,
                "escalated" to false,
                "createdAt" to report.createdAt.toString(),
                "reporterUserId" to report.reporterId,
                "reporterDisplayName" to reporter?.displayName.orEmpty(),
                "reporterUsername" to reporter?.username.orEmpty(),
                "authorUserId" to author?.id.orEmpty(),
                "authorDisplayName" to author?.displayName.orEmpty(),
                "authorUsername" to author?.username.orEmpty(),
                "messageAvailable" to (message != null),
            )
        }
    }

    fun reviewReport(call: Call): Any {
        val community = managed(call, "view_reports")
        val report = reportsOf(call, community).firstOrNull { it.id == call.pathLong("reportId") }
            ?: throw ApiError(404, "not_found", "No such report")
        report.status = call.string("status").takeIf { it == "resolved" || it == "dismissed" }
            ?: throw ApiError(400, "validation_error", "status must be resolved or dismissed")
        report.resolutionNote = call.optString("note").orEmpty()
        report.reviewerId = call.me.id
        return Unit
    }

    private fun reportsOf(call: Call, community: CommunityRecord): List<ReportRecord> = call.store.reports.filter { report ->
        report.targetType == "community_message" &&
            call.store.communityMessages.any { it.id.toString() == report.targetId && it.communityId == community.id }
    }

    /**
     * What the community's automoderation says of [body]: the rule it breaks, or null. Banned words
     * and caps count; links only where they are blocked or outside the allowed sites.
     */
    private fun automodRule(community: CommunityRecord, body: String): String? {
        val settings = community.automod ?: return null
        val words = settings["words"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.lowercase() }.orEmpty()
        val links = Regex("https?://([^/\\s]+)").findAll(body).map { it.groupValues[1].lowercase() }.toList()
        val allowed = settings["allowedDomains"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.lowercase() }.orEmpty()
        val letters = body.filter(Char::isLetter)
        return when {
            words.any { it.isNotEmpty() && it in body.lowercase() } -> "words"
            links.isNotEmpty() && settings["links"]?.asString == "block" -> "links"
            links.any { host -> settings["links"]?.asString == "whitelist" && allowed.none { host == it || host.endsWith(".$it") } } -> "links"
            settings["caps"]?.asBoolean == true && letters.length >= 8 && letters.all(Char::isUpperCase) -> "caps"
            else -> null
        }
    }

    /** Upcoming events soonest first, past ones latest first; those who manage events may add them. */
    fun events(call: Call): Any {
        val community = community(call)
        if (call.me.id !in community.members && community.isPrivate) throw ApiError(403, "community_private", "This community is private")
        val (past, upcoming) = community.events.partition { it.startsAt.isBefore(call.now) }
        return linkedMapOf(
            "upcoming" to upcoming.sortedBy { it.startsAt }.map { event(call, community, it) },
            "past" to past.sortedByDescending { it.startsAt }.map { event(call, community, it) },
            "canManage" to ("manage_events" in rights(community, call.me.id)),
            "isMember" to (call.me.id in community.members),
        )
    }

    fun createEvent(call: Call): Any {
        val community = managed(call, "manage_events")
        val event = CommunityEventRecord(call.store.nextId(), call.me.id, "", call.now)
        editEvent(call, event)
        community.events += event
        eventsChanged(call, community)
        return event(call, community, event)
    }

    fun updateEvent(call: Call): Any {
        val community = managed(call, "manage_events")
        val event = event(call, community)
        editEvent(call, event)
        eventsChanged(call, community)
        return event(call, community, event)
    }

    fun deleteEvent(call: Call): Any {
        val community = managed(call, "manage_events")
        community.events -= event(call, community)
        eventsChanged(call, community)
        return Unit
    }

    /** Members mark themselves going to an event that has not started. */
    fun setGoing(call: Call): Any {
        val community = community(call)
        if (call.me.id !in community.members) throw ApiError(403, "not_a_member", "Join the community first")
        val event = event(call, community)
        if (event.startsAt.isBefore(call.now)) throw ApiError(400, "validation_error", "The event is over")
        if (call.bool("going")) event.going += call.me.id else event.going -= call.me.id
        return event(call, community, event)
    }

    fun goers(call: Call): Any = event(call, community(call)).going.mapNotNull { call.store.user(it)?.let { user -> person(call, user) } }

    fun myEvents(call: Call): Any = call.store.communities.filter { call.me.id in it.members }
        .flatMap { community -> community.events.filter { !it.startsAt.isBefore(call.now) }.map { community to it } }
        .sortedBy { it.second.startsAt }
        .map { (community, event) -> event(call, community, event) }

    private fun editEvent(call: Call, event: CommunityEventRecord) {
        event.title = call.string("title").trim().ifEmpty { throw ApiError(400, "validation_error", "title is required") }
        event.description = call.optString("description").orEmpty().trim()
        event.startsAt = runCatching { Instant.parse(call.string("startsAt")) }
            .getOrElse { throw ApiError(400, "validation_error", "startsAt must be an instant") }
        event.place = call.body["place"]?.takeUnless { it.isJsonNull }
    }

    private fun event(call: Call, community: CommunityRecord): CommunityEventRecord =
        community.events.firstOrNull { it.id == call.pathLong("eventId") } ?: throw ApiError(404, "not_found", "No such event")

    private fun eventsChanged(call: Call, community: CommunityRecord) {
        for (userId in community.members.keys) call.hub.emit(userId, mapOf("type" to "community_events", "communityId" to community.id))
    }

    private fun event(call: Call, community: CommunityRecord, event: CommunityEventRecord): Map<String, Any?> = linkedMapOf(
        "id" to event.id,
        "communityId" to community.id,
        "communityName" to community.name,
        "communityAvatarUri" to Json.uploaded(call.store, community.avatarId),
        "title" to event.title,
        "description" to event.description,
        "coverUri" to null,
        "startsAt" to event.startsAt.toString(),
        "place" to event.place,
        "createdBy" to call.store.user(event.createdBy)?.displayName.orEmpty(),
        "goingCount" to event.going.size,
        "going" to (call.me.id in event.going),
    )

    /** The channel's posts, newest first, 20 a page before `beforeId`. */
    fun channel(call: Call): Any {
        val community = community(call)
        if (call.me.id !in community.members && community.isPrivate) throw ApiError(403, "community_private", "This community is private")
        val beforeId = call.queryLong("beforeId")
        val rights = rights(community, call.me.id)
        return linkedMapOf(
            "posts" to community.posts.filter { beforeId == null || it < beforeId }.asReversed().take(20)
                .mapNotNull { id -> call.store.posts.firstOrNull { it.id == id } }
                .map { Json.post(call, it, call.me.id) },
            "canPost" to ("post_channel" in rights),
            "canModerate" to ("delete_messages" in rights),
        )
    }

    /** Its author or a member who deletes messages takes a post off the channel. */
    fun deleteChannelPost(call: Call): Any {
        val community = community(call)
        val id = call.pathLong("postId")
        val post = call.store.posts.firstOrNull { it.id == id && id in community.posts } ?: throw ApiError(404, "post_not_found", "No such post")
        if (post.authorId != call.me.id && "delete_messages" !in rights(community, call.me.id)) throw ApiError(403, "forbidden", "Not enough permissions")
        call.store.posts -= post
        community.posts -= id
        channelChanged(call, community)
        return Unit
    }

    private fun channelChanged(call: Call, community: CommunityRecord) {
        for (userId in community.members.keys) call.hub.emit(userId, mapOf("type" to "community_channel", "communityId" to community.id))
    }

    /** The path's member, whom the caller outranks (the owner all, an admin plain members). */
    private fun target(call: Call, community: CommunityRecord): CommunityMemberRecord {
        val member = community.members[call.path("userId")] ?: throw ApiError(404, "not_found", "No such member")
        if (!outranks(call, community, member) || member.userId == call.me.id) throw ApiError(403, "role_too_low", "This member's role is not below yours")
        return member
    }

    private fun outranks(call: Call, community: CommunityRecord, member: CommunityMemberRecord): Boolean =
        rank(community.members[call.me.id]) > rank(member)

    private fun rank(member: CommunityMemberRecord?): Int = listOf("member", "admin", "owner").indexOf(member?.role)

    private fun editTopic(call: Call, topic: CommunityTopicRecord): CommunityTopicRecord {
        topic.name = call.string("name").trim().ifEmpty { throw ApiError(400, "validation_error", "name is required") }
        topic.icon = call.optString("icon").orEmpty()
        topic.color = call.optString("color").orEmpty()
        topic.readOnly = call.bool("readOnly")
        topic.slowModeSeconds = call.body["slowModeSeconds"]?.asInt ?: 0
        return topic
    }

    private fun community(call: Call): CommunityRecord =
        call.store.community(call.pathLong("communityId")) ?: throw ApiError(404, "community_not_found", "Community not found")

    /** The path's community, where the caller holds [permission]. */
    private fun managed(call: Call, permission: String): CommunityRecord {
        val community = community(call)
        if (call.me.id !in community.members) throw ApiError(403, "not_a_member", "Join the community first")
        if (permission !in rights(community, call.me.id)) throw ApiError(403, "forbidden", "Not enough permissions")
        return community
    }

    private fun topic(community: CommunityRecord, id: Long): CommunityTopicRecord =
        community.topics.firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "No such topic")

    private fun byCode(call: Call): Pair<CommunityRecord, CommunityInviteRecord> {
        val code = call.path("code")
        for (community in call.store.communities) {
            community.invites.firstOrNull { it.code == code }?.let { return community to it }
        }
        throw ApiError(404, "invite_not_found", "No such link")
    }

    private fun status(call: Call, invite: CommunityInviteRecord): String = when {
        invite.disabled -> "disabled"
        invite.expiresAt?.isBefore(call.now) == true -> "expired"
        invite.maxUses > 0 && invite.uses >= invite.maxUses -> "exhausted"
        else -> "active"
    }

    private fun checkNotBanned(call: Call, community: CommunityRecord) {
        if (call.me.id in community.bans) throw ApiError(403, "community_banned", "You are blocked from this community")
    }

    private fun checkUsername(call: Call, username: String, own: CommunityRecord?): String {
        if (username.isEmpty()) return ""
        if (!Regex("[A-Za-z0-9_]{3,10}").matches(username)) {
            throw ApiError(400, "invalid_community_username", "A community username is 3 to 10 Latin letters, digits or _")
        }
        if (call.store.communities.any { it !== own && it.username.equals(username, ignoreCase = true) }) {
            throw ApiError(409, "username_taken", "This username is taken")
        }
        return username
    }

    private fun addMember(call: Call, community: CommunityRecord, userId: String) {
        community.members.getOrPut(userId) { CommunityMemberRecord(userId, "member", call.now) }
        refresh(call, community)
    }

    private fun refresh(call: Call, community: CommunityRecord) {
        for (userId in community.members.keys) call.hub.emit(userId, mapOf("type" to "community_refresh", "communityId" to community.id))
    }

    private fun mutedUntil(call: Call, member: CommunityMemberRecord?): Instant? = member?.mutedUntil?.takeIf { it.isAfter(call.now) }

    /** Owners and admins hold every permission; a member what the community grants members. */
    internal fun rights(community: CommunityRecord, userId: String): List<String> {
        val role = community.members[userId]?.role ?: return emptyList()
        if (role == "owner" || role == "admin") return ALL
        val custom = community.roles.firstOrNull { it.id == community.members[userId]?.roleId }?.permissions.orEmpty()
        return (community.memberRights.filterValues { it }.keys.map { key -> key.replace(Regex("[A-Z]")) { "_" + it.value.lowercase() } } + custom).distinct()
    }

    private fun visible(call: Call, community: CommunityRecord): List<CommunityMessageRecord> =
        call.store.communityMessages.filter { it.communityId == community.id && call.me.id !in it.hiddenFor }

    private fun unread(call: Call, community: CommunityRecord, topicId: Long?): Int {
        val read = community.reads[call.me.id to topicId] ?: 0L
        return visible(call, community).count { it.topicId == topicId && it.senderId != call.me.id && it.id > read }
    }

    private fun view(call: Call, community: CommunityRecord): Map<String, Any?> {
        val owner = call.store.user(community.ownerId)
        val member = community.members[call.me.id]
        return linkedMapOf(
            "id" to community.id,
            "name" to community.name,
            "description" to community.description,
            "username" to community.username,
            "avatarUri" to Json.uploaded(call.store, community.avatarId),
            "ownerUserId" to community.ownerId,
            "ownerDisplayName" to owner?.displayName.orEmpty(),
            "ownerUsername" to owner?.username.orEmpty(),
            "memberCount" to community.members.size,
            "joined" to (member != null),
            "role" to member?.role.orEmpty(),
            "permissions" to community.memberRights,
            "slowModeSeconds" to community.slowModeSeconds,
            "createdAt" to community.createdAt.toString(),
            "bannerUri" to Json.uploaded(call.store, community.bannerId),
            "color" to community.color,
            "rules" to community.rules,
            "links" to emptyList<Any>(),
            "games" to emptyList<Any>(),
            "place" to null,
            "isPrivate" to community.isPrivate,
            "myPermissions" to rights(community, call.me.id),
            "myRoleId" to null,
            "pendingRequest" to (call.me.id in community.requests),
            "staffAccess" to false,
            "channelMuted" to false,
            "showDescription" to community.showDescription,
            "showRules" to community.showRules,
        )
    }

    private fun topic(call: Call, community: CommunityRecord, topic: CommunityTopicRecord): Map<String, Any?> {
        val last = visible(call, community).lastOrNull { it.topicId == topic.id }
        return linkedMapOf(
            "id" to topic.id,
            "name" to topic.name,
            "icon" to topic.icon,
            "color" to topic.color,
            "position" to topic.position,
            "readOnly" to topic.readOnly,
            "slowModeSeconds" to topic.slowModeSeconds,
            "unread" to unread(call, community, topic.id),
            "lastMessage" to last?.body.orEmpty(),
            "lastAt" to last?.createdAt?.toString(),
        )
    }

    private fun invite(call: Call, invite: CommunityInviteRecord): Map<String, Any?> = linkedMapOf(
        "id" to invite.id,
        "code" to invite.code,
        "url" to "https://belvalor.example/invite/${invite.code}",
        "name" to invite.name,
        "createdById" to invite.createdById,
        "createdBy" to call.store.user(invite.createdById)?.displayName.orEmpty(),
        "expiresAt" to invite.expiresAt?.toString(),
        "maxUses" to invite.maxUses.takeIf { it > 0 },
        "uses" to invite.uses,
        "disabled" to invite.disabled,
        "status" to status(call, invite),
        "createdAt" to invite.createdAt.toString(),
    )

    private fun person(call: Call, user: User): Map<String, Any?> = linkedMapOf(
        "userId" to user.id,
        "displayName" to user.displayName,
        "username" to user.username,
        "avatarId" to user.avatarId,
        "avatarUri" to Json.uploaded(call.store, user.avatarId),
        "avatarFrameId" to user.avatarFrameId,
    )

    /** A CommunityMessage as [viewerId] sees it. */
    private fun message(call: Call, record: CommunityMessageRecord, viewerId: String): Map<String, Any?> {
        val sender = call.store.user(record.senderId)
        val community = call.store.community(record.communityId)
        val reply = record.replyToId?.let { id -> call.store.communityMessages.firstOrNull { it.id == id } }
        val media = record.mediaId?.let { call.store.media[it] }
        val role = community?.roles?.firstOrNull { it.id == community.members[record.senderId]?.roleId }
        return linkedMapOf(
            "id" to record.id,
            "communityId" to record.communityId,
            "senderId" to record.senderId,
            "senderName" to sender?.displayName.orEmpty(),
            "senderUsername" to sender?.username.orEmpty(),
            "senderAvatarId" to sender?.avatarId.orEmpty(),
            "senderAvatarUri" to Json.uploaded(call.store, sender?.avatarId),
            "senderAvatarFrameId" to (sender?.avatarFrameId ?: "pickle_neon"),
            "senderRole" to community?.members?.get(record.senderId)?.role.orEmpty(),
            "senderRoleName" to role?.name.orEmpty(),
            "senderRoleColor" to role?.color.orEmpty(),
            "body" to record.body,
            "mediaUri" to record.mediaId,
            "mediaType" to record.mediaKind.takeIf { it.isNotEmpty() },
            "mediaWidth" to media?.width,
            "mediaHeight" to media?.height,
            "pinned" to record.pinned,
            "isMine" to (record.senderId == viewerId),
            "replyTo" to reply?.let {
                mapOf("id" to it.id, "senderName" to call.store.user(it.senderId)?.displayName.orEmpty(), "body" to it.body, "mediaType" to it.mediaKind)
            },
            "reactions" to record.reactions.values.groupingBy { it }.eachCount().map { (emoji, count) -> mapOf("reaction" to emoji, "count" to count) },
            "myReaction" to record.reactions[viewerId].orEmpty(),
            "createdAt" to record.createdAt.toString(),
            "readCount" to (community?.reads?.count { (key, id) -> key.first != record.senderId && key.second == record.topicId && id >= record.id } ?: 0),
            "topicId" to record.topicId,
            "forwardedFrom" to forwardReference(call, record.forwardedFromId),
        )
    }

    companion object {
        /** The community a new post with `communityId` goes to; only those who may post to its channel may. */
        fun channelOf(call: Call): CommunityRecord? {
            val id = call.body["communityId"]?.takeUnless { it.isJsonNull }?.asLong ?: return null
            val community = call.store.community(id) ?: throw ApiError(404, "community_not_found", "Community not found")
            if ("post_channel" !in CommunityHandlers().rights(community, call.me.id)) throw ApiError(403, "forbidden", "Not enough permissions")
            return community
        }

        /** Puts [post] on [community]'s channel and tells its members. */
        fun addToChannel(call: Call, community: CommunityRecord, post: PostRecord) {
            community.posts += post.id
            post.communityId = community.id
            CommunityHandlers().channelChanged(call, community)
        }

        private val DEFAULT_AUTOMOD = linkedMapOf(
            "words" to emptyList<String>(), "useCommonList" to false, "links" to "allow", "allowedDomains" to emptyList<String>(),
            "newcomerLinkHours" to 0, "floodCount" to 0, "floodSeconds" to 10, "caps" to false, "action" to "delete", "muteMinutes" to 10,
        )
        private val ALL = listOf(
            "send_text", "send_photos", "send_videos", "send_gifs", "send_voice", "add_members", "pin_messages",
            "edit_profile", "delete_messages", "mute_members", "kick_members", "ban_members", "manage_roles",
            "create_invites", "manage_invites", "manage_requests", "view_reports", "post_channel", "manage_topics",
            "manage_events", "manage_automod", "voice_join", "voice_speak", "manage_voice", "link_world",
        )
    }
}

/** The community a world is tied to, with its topic (none for the general chat), as WorldCommunityDto reads it. */
internal fun worldCommunity(call: Call, world: WorldRecord): Map<String, Any?>? {
    val community = world.communityId?.let { call.store.community(it) } ?: return null
    val topic = community.topics.firstOrNull { it.id == world.topicId }
    return linkedMapOf(
        "communityId" to community.id,
        "communityName" to community.name,
        "communityAvatarUri" to Json.uploaded(call.store, community.avatarId),
        "topicId" to topic?.id,
        "topicName" to topic?.name.orEmpty(),
    )
}
