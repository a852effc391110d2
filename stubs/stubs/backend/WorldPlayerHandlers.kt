package stubs.backend

/** The host's moderation of a world's players: kick drops a guest, ban also keeps them out of the host's worlds. */
internal class WorldPlayerHandlers {
    fun kick(call: Call): Any {
        val world = world(call)
        if (world.hostUserId != call.me.id) throw ApiError(403, "not_world_host", "Only the host moderates the world")
        val userId = call.path("userId")
        if (!world.guests.remove(userId)) throw ApiError(404, "player_not_found", "No such player in the world")
        world.slots.remove(userId)
        call.store.tunnels.kick(world.id, userId)
        worldsChanged(call.store, call.hub, world, userId)
        return Unit
    }

    fun ban(call: Call): Any {
        kick(call)
        call.store.worldBans.getOrPut(call.me.id) { mutableSetOf() } += call.path("userId")
        return Unit
    }

    /** A member of the world's community subscribes to the world's topic. */
    fun meshSubscribe(call: Call): Any {
        val world = world(call)
        if (call.string("scope") != "topic" || call.string("id") != world.topicId?.toString()) {
            throw ApiError(404, "topic_not_found", "The world has no such topic")
        }
        if (world.communityId?.let { call.store.community(it) }?.members?.containsKey(call.me.id) != true) {
            throw ApiError(403, "not_community_member", "Join the world's community first")
        }
        world.meshSubscriptions.getOrPut(call.me.id) { mutableSetOf() } += call.string("scope") + ":" + call.string("id")
        return Unit
    }

    private fun world(call: Call): WorldRecord =
        call.store.worlds.firstOrNull { it.id == call.path("roomId") } ?: throw ApiError(404, "world_not_found", "No such world")
}
