package stubs.backend

/**
 * Restream platforms (YouTube, Twitch, Kick, Restream): outside services these machines can't
 * reach. Their sign-in address is a stand-in page that says so, so no endpoint links an account;
 * each status reads the caller's stored link (only a test's own call sets one) and its switch.
 */
internal class PlatformHandlers {
    fun youtubeStatus(call: Call): Any = mapOf("account" to account(call, "youtube", "channelTitle"))

    fun twitchStatus(call: Call): Any = mapOf("account" to account(call, "twitch", "displayName"))

    fun restreamStatus(call: Call): Any = mapOf("account" to account(call, "restream", "username"))

    fun kickStatus(call: Call): Any {
        val link = call.store.platformLinks[call.me.id to "kick"]
        return linkedMapOf(
            "supported" to true,
            "configured" to (link != null),
            "enabled" to (link?.enabled == true),
            "connected" to (link != null),
            "username" to link?.account.orEmpty(),
            "oauthAvailable" to true,
        )
    }

    fun youtubeAuthUrl(call: Call): Any = authUrl(call, "youtube")

    fun twitchAuthUrl(call: Call): Any = authUrl(call, "twitch")

    fun restreamAuthUrl(call: Call): Any = authUrl(call, "restream")

    /** The page a sign-in address opens in the browser. */
    fun connectPage(call: Call): Any =
        throw ApiError(503, "outside_service", "${call.path("platform")} can't be reached from this stand-in")

    fun youtubeSettings(call: Call): Any = switch(call, "youtube")

    fun twitchSettings(call: Call): Any = switch(call, "twitch")

    fun restreamSettings(call: Call): Any = switch(call, "restream")

    fun saveKick(call: Call): Any {
        switch(call, "kick")
        return kickStatus(call)
    }

    /** Live streams sent on to platforms, against the stand-in's limit of [RESTREAM_LIMIT]. */
    fun capacity(call: Call): Any {
        val active = call.store.streams.count { stream ->
            stream.status == "live" && call.store.platformLinks.any { (key, link) -> key.first == stream.authorId && link.enabled }
        }
        return linkedMapOf("active" to active, "limit" to RESTREAM_LIMIT, "full" to (active >= RESTREAM_LIMIT))
    }

    /** Broadcasting to a linked platform on or off; the answer echoes the settings sent. */
    private fun switch(call: Call, platform: String): Any {
        val link = call.store.platformLinks[call.me.id to platform] ?: throw ApiError(409, "not_connected", "Connect $platform first")
        link.enabled = call.bool("enabled")
        return call.body
    }

    private fun account(call: Call, platform: String, nameField: String): Map<String, Any?> {
        val link = call.store.platformLinks[call.me.id to platform]
        return linkedMapOf(
            "connected" to (link != null),
            "configured" to true,
            nameField to link?.account.orEmpty(),
            "settings" to mapOf("enabled" to (link?.enabled == true)),
        )
    }

    private fun authUrl(call: Call, platform: String): Any = mapOf("url" to "${call.origin}api/v1/integrations/$platform/connect")

    companion object {
        const val RESTREAM_LIMIT = 20
    }
}
