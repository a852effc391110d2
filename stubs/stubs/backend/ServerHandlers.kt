package stubs.backend

import java.time.Instant

/** A world a user opened; the stand-in's tunnel is not joined here, so the host counts as not connected. */
internal class WorldRecord(
    val id: String,
    val hostUserId: String,
    val name: String,
    val description: String,
    val theme: String,
    val version: String,
    val edition: String,
    val port: Int,
    val password: String?,
    val createdAt: Instant,
) {
    val guests = mutableSetOf<String>()
    val invited = mutableSetOf<String>()
    var hostConnected = false
    var minecraftReady = false
    var minecraftPort = 0
    var maxPlayers = 0

    /** Each guest's slot: the last byte of its tunnel address (10.66.0.N), 2 to 250. */
    val slots = mutableMapOf<String, Int>()
    val failedPasswords = mutableMapOf<String, Int>()

    /** The community (and its topic) the host ties the world to when opening it. */
    var communityId: Long? = null
    var topicId: Long? = null

    /** What each account subscribed to in the world's mesh, as `scope:id`. */
    val meshSubscriptions = mutableMapOf<String, MutableSet<String>>()
}

/** A published server: an address on the internet the stand-in only lists. */
internal class GlobalServerRecord(
    val id: String,
    val hostUserId: String,
    var name: String,
    var description: String,
    var theme: String,
    var version: String,
    val host: String,
    val port: Int,
    val edition: String,
    val createdAt: Instant,
) {
    val players = mutableSetOf<String>()
    var avatarMediaId: String? = null
}

/** A subscription: to one host's worlds ("host") or to worlds matching version, theme and type ("criteria"). */
internal class WorldAlertRecord(
    val id: String,
    val userId: String,
    val kind: String,
    val hostUserId: String,
    val version: String,
    val theme: String,
    val worldType: String,
)

/** Worlds and global servers: open and list worlds, publish, list, join and leave servers. */
internal class ServerHandlers(private val direct: DirectHandlers) {
    fun worlds(call: Call): Any {
        val editions = call.query("editions")?.split(',')?.toSet()
        return call.store.worlds
            .filter { editions == null || it.edition in editions }
            .sortedByDescending { it.createdAt }
            .map { world(call, it) }
    }

    fun openWorld(call: Call): Any {
        val name = call.string("name").trim().ifEmpty { throw ApiError(400, "validation_error", "name is required") }
        val me = call.me.id
        if (call.store.activePunishments(call.now).any { it.userId == me && it.kind == "world_ban" }) throw ApiError(403, "world_banned", "Hosting worlds is not allowed for this account")
        // One open world per host: opening again replaces the earlier one.
        call.store.worlds.filter { it.hostUserId == me }.forEach { call.store.tunnels.close(it.id) }
        call.store.worlds.removeAll { it.hostUserId == me }
        val record = WorldRecord(
            id = "w${call.store.nextId()}",
            hostUserId = me,
            name = name,
            description = call.optString("description").orEmpty(),
            theme = call.optString("theme") ?: "social",
            version = call.optString("version") ?: "Bedrock latest",
            edition = call.optString("edition")?.takeIf { it.isNotBlank() } ?: "bedrock",
            port = call.body["port"]?.asInt ?: 19132,
            password = call.optString("password")?.takeIf { it.isNotEmpty() },
            createdAt = call.now,
        )
        record.communityId = call.body["communityId"]?.takeIf { it.isJsonPrimitive }?.asLong
        record.topicId = call.body["topicId"]?.takeIf { it.isJsonPrimitive }?.asLong
        call.store.worlds += record
        return world(call, record)
    }

    fun friendsPlaying(call: Call): Any {
        val me = call.me.id
        return call.store.worlds
            .filter { it.hostUserId != me && it.hostUserId in call.store.friendIds(me) }
            .map { playing(call, it, it.hostUserId) }
    }

    fun userWorld(call: Call): Any {
        val userId = call.path("userId")
        val world = call.store.worlds.firstOrNull { it.hostUserId == userId || userId in it.guests }
            ?: throw ApiError(404, "not_playing", "The user is not in a world")
        return playing(call, world, userId)
    }

    fun worldDetails(call: Call): Any {
        val world = call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
        val host = call.store.user(world.hostUserId)
        val players = (listOf(world.hostUserId) + world.guests).mapNotNull { call.store.user(it) }.map {
            linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId,
                "avatarUri" to Json.uploaded(call.store, it.avatarId), "avatarFrameId" to it.avatarFrameId, "role" to if (it.id == world.hostUserId) "host" else "guest")
        }
        return linkedMapOf(
            "world" to world(call, world),
            "hostUsername" to host?.username.orEmpty(),
            "players" to players,
            "hostAlertOn" to call.store.worldAlerts.any { it.userId == call.me.id && it.kind == "host" && it.hostUserId == world.hostUserId },
            "isOwner" to (world.hostUserId == call.me.id),
        )
    }

    fun worldAlerts(call: Call): Any = call.store.worldAlerts.filter { it.userId == call.me.id }.map { alert(call, it) }

    fun createWorldAlert(call: Call): Any {
        val kind = call.optString("kind") ?: "criteria"
        val hostUserId = call.optString("hostUserId").orEmpty()
        if (kind == "host" && call.store.user(hostUserId) == null) throw ApiError(404, "user_not_found", "No such user")
        val record = WorldAlertRecord(
            "a${call.store.nextId()}", call.me.id, kind, hostUserId,
            call.optString("version").orEmpty(), call.optString("theme").orEmpty(), call.optString("worldType").orEmpty(),
        )
        call.store.worldAlerts += record
        return alert(call, record)
    }

    fun deleteWorldAlert(call: Call): Any {
        if (!call.store.worldAlerts.removeIf { it.id == call.path("alertId") && it.userId == call.me.id }) {
            throw ApiError(404, "alert_not_found", "No such alert")
        }
        return Unit
    }

    fun setHostAlert(call: Call): Any {
        val hostUserId = call.path("hostUserId")
        if (call.store.user(hostUserId) == null) throw ApiError(404, "user_not_found", "No such user")
        val enabled = call.bool("enabled")
        call.store.worldAlerts.removeIf { it.userId == call.me.id && it.kind == "host" && it.hostUserId == hostUserId }
        if (enabled) call.store.worldAlerts += WorldAlertRecord("a${call.store.nextId()}", call.me.id, "host", hostUserId, "", "", "")
        return mapOf("enabled" to enabled)
    }

    private fun alert(call: Call, alert: WorldAlertRecord): Map<String, Any?> {
        val host = call.store.user(alert.hostUserId)
        return linkedMapOf(
            "id" to alert.id,
            "kind" to alert.kind,
            "hostUserId" to alert.hostUserId,
            "hostName" to host?.displayName.orEmpty(),
            "hostUsername" to host?.username.orEmpty(),
            "version" to alert.version,
            "theme" to alert.theme,
            "worldType" to alert.worldType,
        )
    }

    fun globalServers(call: Call): Any = call.store.globalServers.sortedByDescending { it.createdAt }.map { server(call, it) }

    fun createGlobalServer(call: Call): Any {
        val name = call.string("name").trim().ifEmpty { throw ApiError(400, "validation_error", "name is required") }
        val host = call.string("host").trim().ifEmpty { throw ApiError(400, "validation_error", "host is required") }
        val port = call.body["port"]?.asInt?.takeIf { it in 1..65535 } ?: throw ApiError(400, "validation_error", "port must be 1 to 65535")
        val edition = call.optString("edition")?.takeIf { it.isNotBlank() } ?: "bedrock"
        if (call.store.globalServers.any { it.host.equals(host, ignoreCase = true) && it.port == port }) {
            throw ApiError(409, "server_exists", "This server is already listed")
        }
        val record = GlobalServerRecord(
            id = "g${call.store.nextId()}",
            hostUserId = call.me.id,
            name = name,
            description = call.optString("description").orEmpty(),
            theme = call.optString("theme") ?: "social",
            version = call.optString("fallbackVersion").orEmpty(),
            host = host,
            port = port,
            edition = edition,
            createdAt = call.now,
        )
        record.avatarMediaId = mediaOf(call)
        call.store.globalServers += record
        return server(call, record)
    }

    fun joinGlobalServer(call: Call): Any {
        val record = globalServer(call)
        record.players += call.me.id
        return server(call, record)
    }

    fun leaveGlobalServer(call: Call): Any {
        globalServer(call).players -= call.me.id
        return Unit
    }

    fun globalServerPlayers(call: Call): Any = globalServer(call).players.mapNotNull { call.store.user(it) }.map {
        linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId, "avatarUri" to Json.uploaded(call.store, it.avatarId))
    }

    private fun globalServer(call: Call): GlobalServerRecord =
        call.store.globalServers.firstOrNull { it.id == call.path("serverId") }
            ?: throw ApiError(404, "server_not_found", "No such server")

    private fun world(call: Call, world: WorldRecord): Map<String, Any?> {
        val host = call.store.user(world.hostUserId)
        return linkedMapOf(
            "id" to world.id,
            "name" to world.name,
            "description" to world.description,
            "theme" to world.theme,
            "version" to world.version,
            "edition" to world.edition,
            "hostUserId" to world.hostUserId,
            "hostName" to host?.displayName.orEmpty(),
            "port" to world.port,
            "status" to if (world.hostConnected && world.minecraftReady) "online" else "preparing",
            "hostConnected" to world.hostConnected,
            "minecraftReady" to world.minecraftReady,
            "guestCount" to world.guests.size,
            "maxPlayers" to world.maxPlayers,
            "createdAt" to world.createdAt.toString(),
            "updatedAt" to world.createdAt.toString(),
            "passwordProtected" to (world.password != null),
            "community" to worldCommunity(call, world),
        )
    }

    private fun playing(call: Call, world: WorldRecord, userId: String): Map<String, Any?> = linkedMapOf(
        "userId" to userId,
        "roomId" to world.id,
        "worldName" to world.name,
        "role" to if (userId == world.hostUserId) "host" else "guest",
        "hostUserId" to world.hostUserId,
        "hostName" to call.store.user(world.hostUserId)?.displayName.orEmpty(),
        "players" to world.guests.size + 1,
        "maxPlayers" to world.maxPlayers,
        "passwordProtected" to (world.password != null),
        "version" to world.version,
    )

    private fun server(call: Call, server: GlobalServerRecord): Map<String, Any?> {
        val host = call.store.user(server.hostUserId)
        return linkedMapOf(
            "id" to server.id,
            "name" to server.name,
            "description" to server.description,
            "theme" to server.theme,
            "version" to server.version,
            "hostUserId" to server.hostUserId,
            "hostName" to host?.displayName.orEmpty(),
            "hostUsername" to host?.username.orEmpty(),
            "host" to server.host,
            "port" to server.port,
            "address" to "${server.host}:${server.port}",
            "guestCount" to server.players.size,
            "maxPlayers" to 0,
            "isOwner" to (server.hostUserId == call.me.id),
            "createdAt" to server.createdAt.toString(),
            "updatedAt" to server.createdAt.toString(),
            "edition" to server.edition,
            "javaPort" to if (server.edition == "bedrock") 0 else server.port,
            "avatarUri" to server.avatarMediaId,
        )
    }
    /** Probes the address as a server list would: a RakNet ping for Bedrock, a TCP connect for Java. */
    fun probeGlobalServer(call: Call): Any {
        val host = call.string("host").trim()
        val port = call.body["port"]?.asInt?.takeIf { it in 1..65535 } ?: throw ApiError(400, "validation_error", "port must be 1 to 65535")
        val answer = ServerProbe.probe(host, port, call.optString("edition").orEmpty())
            ?: throw ApiError(422, "server_unreachable", "The server does not answer at $host:$port")
        return linkedMapOf(
            "host" to host, "port" to port, "address" to "$host:$port", "motd" to answer.motd, "version" to answer.version,
            "onlinePlayers" to answer.players, "maxPlayers" to answer.maxPlayers, "gameMode" to answer.gameMode,
            "javaPort" to 0, "crossplay" to false,
        )
    }

    fun updateGlobalServer(call: Call): Any {
        val record = ownGlobalServer(call)
        call.optString("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { record.name = it }
        call.optString("description")?.let { record.description = it.trim() }
        call.optString("theme")?.takeIf { it.isNotBlank() }?.let { record.theme = it }
        mediaOf(call)?.let { record.avatarMediaId = it }
        return server(call, record)
    }

    fun deleteGlobalServer(call: Call): Any {
        call.store.globalServers -= ownGlobalServer(call)
        return Unit
    }

    /** The host invites friends into the open world; each invited friend gets a direct message carrying `worldInvite`. */
    fun inviteToWorld(call: Call): Any {
        val world = call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
        val me = call.me
        if (world.hostUserId != me.id) throw ApiError(403, "not_world_host", "Only the host invites")
        val friends = call.store.friendIds(me.id)
        val ids = call.body["userIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val sent = ids.filter { it in friends && direct.canSend(call, it) && world.invited.add(it) }
        for (friend in sent) {
            val conversation = call.store.conversations.getOrPut(direct.pairOf(me.id, friend)) { call.store.nextId() }
            val record = DirectRecord(call.store.nextId(), conversation, me.id, friend, "world:${world.id}", null, null, call.now)
            record.worldInvite = linkedMapOf("id" to record.id, "roomId" to world.id, "worldName" to world.name, "worldAvatarUri" to "", "hostId" to me.id, "hostName" to me.displayName)
            call.store.directMessages += record
            direct.emitMessage(call, "direct_message", record)
        }
        val skipped = ids.filterNot { it in sent }.map {
            linkedMapOf("userId" to it, "reason" to when { it !in friends -> "not_friend"; !direct.canSend(call, it) -> "direct_messages_closed"; else -> "already_invited" })
        }
        return linkedMapOf("sent" to sent, "skipped" to skipped)
    }

    /** A guest joins: the password (five wrong tries lock it), then a slot in the world's tunnel. */
    fun joinWorld(call: Call): Any {
        val world = call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
        val me = call.me.id
        if (world.hostUserId == me) throw ApiError(409, "own_world", "This is your own world")
        if (me in call.store.worldBans[world.hostUserId].orEmpty()) throw ApiError(403, "world_banned", "The host banned you from their worlds")
        if (world.password != null && me !in world.guests) {
            val password = call.optString("password") ?: throw ApiError(403, "world_password_required", "This world has a password")
            if ((world.failedPasswords[me] ?: 0) >= 5) throw ApiError(429, "world_password_locked", "Too many wrong passwords")
            if (password != world.password) {
                world.failedPasswords[me] = (world.failedPasswords[me] ?: 0) + 1
                throw ApiError(403, "world_password_invalid", "Wrong password")
            }
        }
        val slot = world.slots[me] ?: ((2..250).firstOrNull { it !in world.slots.values } ?: throw ApiError(409, "world_full", "The world is full"))
        world.slots[me] = slot
        if (world.guests.add(me)) worldsChanged(call.store, call.hub, world)
        return linkedMapOf(
            "room" to world(call, world),
            "tunnelUrl" to "api/v1/worlds/ws/tunnel?roomId=${world.id}",
            "role" to "guest",
            "network" to linkedMapOf("clientIpv4" to "10.66.0.$slot", "clientIpv6" to "fd66::$slot", "hostIpv4" to "10.66.0.1", "hostIpv6" to "fd66::1"),
        )
    }

    fun closeWorld(call: Call): Any {
        val world = call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
        if (world.hostUserId != call.me.id) throw ApiError(403, "not_world_host", "Only the host closes the world")
        call.store.worlds -= world
        call.store.tunnels.close(world.id)
        return Unit
    }

    private fun ownGlobalServer(call: Call): GlobalServerRecord =
        globalServer(call).also { if (it.hostUserId != call.me.id) throw ApiError(403, "not_server_owner", "Only the owner changes the server") }

    private fun mediaOf(call: Call): String? = call.optString("avatarMediaId")?.also {
        if (call.store.uploads[it]?.ownerId != call.me.id) throw ApiError(404, "media_not_found", "No such upload")
    }
}

/** Tells those who list [world] with its player count (its host, guests and the host's friends) and [also] to reload: `worlds_changed`. */
internal fun worldsChanged(store: Store, hub: Hub, world: WorldRecord, vararg also: String) {
    (store.friendIds(world.hostUserId) + world.hostUserId + world.guests + also).toSet().forEach { hub.emit(it, mapOf("type" to "worlds_changed")) }
}

/** What a game server answers to a status probe. */
internal object ServerProbe {
    class Answer(val motd: String, val version: String, val players: Int, val maxPlayers: Int, val gameMode: String)

    private val magic = byteArrayOf(0, -1, -1, 0, -2, -2, -2, -2, -3, -3, -3, -3, 0x12, 0x34, 0x56, 0x78)

    fun probe(host: String, port: Int, edition: String): Answer? = runCatching {
        if (edition == "java") {
            java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), 2_000) }
            // The Java branch only checks that a TCP connection opens within two seconds, then
            // answers an empty message and version, zero players, zero maximum and no game mode. A
            // Java-edition status ping would instead send a handshake and a status request and
            // read the server's message, version and player counts from its reply.
            Answer("", "", 0, 0, "")
        } else {
            java.net.DatagramSocket().use { socket ->
                socket.soTimeout = 2_000
                val ping = java.nio.ByteBuffer.allocate(33).put(1).putLong(System.currentTimeMillis()).put(magic).putLong(1L).array()
                socket.send(java.net.DatagramPacket(ping, ping.size, java.net.InetAddress.getByName(host), port))
                val reply = java.net.DatagramPacket(ByteArray(2048), 2048)
                socket.receive(reply)
                // Unconnected pong: id, time, server GUID, magic, then the advertisement's length and text.
                if (reply.length < 35 || reply.data[0] != 0x1C.toByte()) return null
                val size = java.nio.ByteBuffer.wrap(reply.data, 33, 2).short.toInt() and 0xFFFF
                val fields = String(reply.data, 35, minOf(size, reply.length - 35), Charsets.UTF_8).split(';')
                Answer(fields.getOrElse(1) { "" }, fields.getOrElse(3) { "" }, fields.getOrNull(4)?.toIntOrNull() ?: 0, fields.getOrNull(5)?.toIntOrNull() ?: 0, fields.getOrElse(8) { "" })
            }
        }
    }.getOrNull()
}
