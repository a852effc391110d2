package stubs.backend

import java.time.Duration

/** The SDP answer of a voice media request, sent as the raw body. */
internal class SdpAnswer(val sdp: String)

/**
 * Voice rooms of a community: its channels, who sits in which (a member has one session at a time)
 * and the media, answered by [peer]. Every change of a channel's participants goes to everyone in
 * the community's voice as `voice_state`; channel edits as `voice_channels`.
 */
internal class VoiceHandlers {
    private val peer = VoicePeer()

    fun stop() = peer.closeAll()

    fun channels(call: Call): Any =
        mapOf("items" to call.store.voiceChannels[call.pathLong("communityId")].orEmpty().map { channel(call, it) })

    fun create(call: Call): Any {
        val communityId = manage(call)
        val list = call.store.voiceChannels.getOrPut(communityId) { mutableListOf() }
        val record = VoiceChannelRecord(
            call.store.nextId(), communityId, name(call), call.body["userLimit"]?.asInt ?: 0,
            call.bool("joinMuted"), call.body["defaultVolume"]?.asInt ?: 100, list.size,
        )
        list += record
        channelsChanged(call, communityId)
        return channel(call, record)
    }

    fun update(call: Call): Any {
        val record = ownChannel(call, manage(call))
        record.name = name(call)
        record.userLimit = call.body["userLimit"]?.asInt ?: 0
        record.joinMuted = call.bool("joinMuted")
        record.defaultVolume = call.body["defaultVolume"]?.asInt ?: 100
        channelsChanged(call, record.communityId)
        return Unit
    }

    fun delete(call: Call): Any {
        val record = ownChannel(call, manage(call))
        call.store.voiceChannels[record.communityId]?.remove(record)
        sessionsIn(call, record.id).forEach { remove(call, it, "channel_deleted") }
        channelsChanged(call, record.communityId)
        return Unit
    }

    /** A member already in voice elsewhere is moved out of there first. */
    fun join(call: Call): Any {
        val communityId = call.pathLong("communityId")
        val record = ownChannel(call, communityId)
        val me = call.me.id
        if (activeBan(call, communityId, record.id, me) != null) throw ApiError(403, "voice_banned", "You are banned from this channel")
        val others = sessionsIn(call, record.id).filter { it.userId != me }
        if (record.userLimit > 0 && others.size >= record.userLimit) throw ApiError(409, "voice_full", "The channel is full")
        call.store.voiceSessions.values.filter { it.userId == me }.forEach { remove(call, it, "elsewhere") }
        val session = VoiceSessionRecord(
            "voice-${call.store.nextId()}-$me", me, communityId, record.id, call.optString("device").orEmpty(), call.now,
        )
        session.muted = record.joinMuted
        call.store.voiceSessions[session.key] = session
        stateChanged(call, communityId, record.id)
        return mapOf("sessionKey" to session.key, "channel" to channel(call, record), "joinMuted" to record.joinMuted)
    }

    fun leave(call: Call): Any {
        own(call, call.string("sessionKey"))?.let { remove(call, it, null) }
        return Unit
    }

    fun heartbeat(call: Call): Any {
        val session = own(call, call.string("sessionKey")) ?: throw gone()
        return mapOf("channelId" to session.channelId, "participants" to participants(call, session.channelId))
    }

    /** A server mute keeps the member muted whatever they send. */
    fun state(call: Call): Any {
        val session = own(call, call.string("sessionKey")) ?: throw gone()
        session.muted = call.bool("muted") || session.serverMuted
        session.deafened = call.bool("deafened")
        stateChanged(call, session.communityId, session.channelId)
        return Unit
    }

    fun serverMute(call: Call): Any {
        val record = ownChannel(call, manage(call))
        val session = sessionsIn(call, record.id).firstOrNull { it.userId == call.path("userId") }
            ?: throw ApiError(404, "voice_member_not_found", "The member is not in this channel")
        session.serverMuted = call.bool("muted")
        if (session.serverMuted) session.muted = true
        stateChanged(call, record.communityId, record.id)
        return Unit
    }

    fun disconnect(call: Call): Any {
        val record = ownChannel(call, manage(call))
        sessionsIn(call, record.id).filter { it.userId == call.path("userId") }.forEach { remove(call, it, "disconnected") }
        return Unit
    }

    fun bans(call: Call): Any {
        val communityId = manage(call)
        val items = call.store.voiceBans.filter { it.communityId == communityId && (it.until == null || it.until.isAfter(call.now)) }
        return mapOf("items" to items.map { ban ->
            val user = call.store.user(ban.userId)
            linkedMapOf(
                "id" to ban.id,
                "userId" to ban.userId,
                "displayName" to user?.displayName.orEmpty(),
                "username" to user?.username.orEmpty(),
                "avatarUri" to Json.uploaded(call.store, user?.avatarId),
                "channelId" to ban.channelId,
                "channelName" to call.store.voiceChannels[communityId].orEmpty().firstOrNull { it.id == ban.channelId }?.name.orEmpty(),
                "until" to ban.until?.toString(),
                "createdAt" to ban.createdAt.toString(),
            )
        })
    }

    /** `minutes` 0 bans for good; the member is taken out of the channel at once. */
    fun ban(call: Call): Any {
        val communityId = manage(call)
        val userId = call.string("userId")
        call.store.user(userId) ?: throw ApiError(404, "user_not_found", "No such user")
        val channelId = call.body["channelId"]?.asLong ?: throw ApiError(400, "validation_error", "channelId is required")
        val minutes = call.body["minutes"]?.asLong ?: 0
        call.store.voiceBans += VoiceBanRecord(
            call.store.nextId(), communityId, userId, channelId,
            if (minutes > 0) call.now.plus(Duration.ofMinutes(minutes)) else null, call.now,
        )
        sessionsIn(call, channelId).filter { it.userId == userId }.forEach { remove(call, it, "banned") }
        return Unit
    }

    fun unban(call: Call): Any {
        val communityId = manage(call)
        val banId = call.pathLong("banId")
        if (!call.store.voiceBans.removeIf { it.id == banId && it.communityId == communityId }) {
            throw ApiError(404, "ban_not_found", "No such ban")
        }
        return Unit
    }

    fun publish(call: Call): Any = sdp(call) { key, offer -> peer.publish(key, offer) }

    fun listen(call: Call): Any {
        val target = call.store.voiceSessions[call.path("targetKey")] ?: throw ApiError(404, "voice_not_ready", "No such session")
        return sdp(call) { key, offer -> peer.listen(key, target.key, offer) }
    }

    fun shareScreen(call: Call): Any {
        val answer = sdp(call) { key, offer -> peer.shareScreen(key, offer) }
        val session = call.store.voiceSessions.getValue(call.path("sessionKey"))
        session.sharingScreen = true
        stateChanged(call, session.communityId, session.channelId)
        return answer
    }

    fun stopScreen(call: Call): Any {
        val session = own(call, call.path("sessionKey")) ?: throw gone()
        peer.stopScreen(session.key)
        session.sharingScreen = false
        stateChanged(call, session.communityId, session.channelId)
        return Unit
    }

    fun watch(call: Call): Any {
        val target = call.store.voiceSessions[call.path("targetKey")]?.takeIf { it.sharingScreen }
            ?: throw ApiError(404, "screen_not_found", "No screen is shared there")
        return sdp(call) { key, offer -> peer.watch(key, target.key, offer) }
    }

    private fun sdp(call: Call, answer: (String, String) -> String?): SdpAnswer {
        val session = own(call, call.path("sessionKey")) ?: throw gone()
        return SdpAnswer(answer(session.key, call.text) ?: throw ApiError(400, "invalid_sdp", "The offer could not be answered"))
    }

    private fun own(call: Call, key: String): VoiceSessionRecord? =
        call.store.voiceSessions[key]?.takeIf { it.userId == call.me.id }

    private fun gone() = ApiError(404, "voice_session_gone", "The voice session has ended")

    private fun manage(call: Call): Long {
        val community = call.store.community(call.pathLong("communityId"))
            ?: throw ApiError(404, "community_not_found", "No such community")
        if ("manage_voice" !in CommunityHandlers().rights(community, call.me.id)) {
            throw ApiError(403, "forbidden", "You can't manage voice here")
        }
        return community.id
    }

    private fun name(call: Call): String =
        call.string("name").trim().ifEmpty { throw ApiError(400, "validation_error", "name is required", mapOf("field" to "name")) }

    private fun ownChannel(call: Call, communityId: Long): VoiceChannelRecord {
        val id = call.pathLong("channelId")
        return call.store.voiceChannels[communityId].orEmpty().firstOrNull { it.id == id }
            ?: throw ApiError(404, "voice_channel_not_found", "No such voice channel")
    }

    private fun activeBan(call: Call, communityId: Long, channelId: Long, userId: String): VoiceBanRecord? =
        call.store.voiceBans.firstOrNull {
            it.communityId == communityId && it.channelId == channelId && it.userId == userId && (it.until == null || it.until.isAfter(call.now))
        }

    private fun sessionsIn(call: Call, channelId: Long): List<VoiceSessionRecord> =
        call.store.voiceSessions.values.filter { it.channelId == channelId }.sortedBy { it.joinedAt }

    /** Ends [session]; a [reason] other than null tells its owner as `voice_moved`. */
    private fun remove(call: Call, session: VoiceSessionRecord, reason: String?) {
        call.store.voiceSessions.remove(session.key)
        peer.close(session.key)
        if (reason != null) call.hub.emit(session.userId, mapOf("type" to "voice_moved", "sessionKey" to session.key, "reason" to reason))
        stateChanged(call, session.communityId, session.channelId, session.userId)
    }

    private fun audience(call: Call, communityId: Long): Set<String> =
        call.store.voiceSessions.values.filter { it.communityId == communityId }.map { it.userId }.toSet() +
            call.store.community(communityId)?.members?.keys.orEmpty()

    private fun stateChanged(call: Call, communityId: Long, channelId: Long, alsoTo: String? = null) {
        val event = mapOf(
            "type" to "voice_state", "communityId" to communityId, "channelId" to channelId,
            "participants" to participants(call, channelId),
        )
        (audience(call, communityId) + listOfNotNull(alsoTo)).forEach { call.hub.emit(it, event) }
    }

    private fun channelsChanged(call: Call, communityId: Long) {
        audience(call, communityId).forEach { call.hub.emit(it, mapOf("type" to "voice_channels", "communityId" to communityId)) }
    }

    private fun participants(call: Call, channelId: Long): List<Map<String, Any?>> = sessionsIn(call, channelId).map { session ->
        val user = call.store.user(session.userId)
        linkedMapOf(
            "userId" to session.userId,
            "sessionKey" to session.key,
            "muted" to session.muted,
            "deafened" to session.deafened,
            "serverMuted" to session.serverMuted,
            "device" to session.device,
            "joinedAt" to session.joinedAt.toString(),
            "displayName" to user?.displayName.orEmpty(),
            "username" to user?.username.orEmpty(),
            "avatarUri" to Json.uploaded(call.store, user?.avatarId),
            "avatarId" to user?.avatarId.orEmpty(),
            "avatarFrameId" to user?.avatarFrameId.orEmpty(),
            "sharingScreen" to session.sharingScreen,
        )
    }

    private fun channel(call: Call, record: VoiceChannelRecord): Map<String, Any?> = linkedMapOf(
        "id" to record.id,
        "communityId" to record.communityId,
        "name" to record.name,
        "userLimit" to record.userLimit,
        "position" to record.position,
        "participants" to participants(call, record.id),
        "joinMuted" to record.joinMuted,
        "defaultVolume" to record.defaultVolume,
    )
}
