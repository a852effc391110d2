package stubs.backend

/** Connected services (the Discord webhook, Kick and Steam sign-ins), the security log and the blocked list. */
internal class ConnectionsHandlers {
    fun discordWebhook(call: Call): Any = webhookJson(call.store.discordWebhooks[call.me.id])

    /** A request with a URL sets the URL alone; one without changes the other fields of a saved webhook. */
    fun saveDiscordWebhook(call: Call): Any {
        val url = call.optString("webhookUrl").orEmpty().trim()
        if (url.isNotEmpty()) {
            if (!webhookUrl.matches(url)) throw ApiError(400, "invalid_webhook_url", "This is not a Discord webhook URL")
            return webhookJson(call.store.discordWebhooks.getOrPut(call.me.id) { DiscordWebhook(url) }.also { it.url = url })
        }
        val hook = call.store.discordWebhooks[call.me.id] ?: throw ApiError(400, "webhook_url_required", "Add the webhook URL first")
        hook.enabled = call.bool("enabled", hook.enabled)
        hook.message = call.optString("message") ?: hook.message
        hook.title = call.optString("title") ?: hook.title
        hook.color = call.optString("color")?.ifBlank { null } ?: hook.color
        hook.botName = call.optString("botName") ?: hook.botName
        hook.avatarMediaId = call.optString("avatarMediaId") ?: hook.avatarMediaId
        return webhookJson(hook)
    }

    fun deleteDiscordWebhook(call: Call): Any = webhookJson(null.also { call.store.discordWebhooks.remove(call.me.id) })

    /** Records the test message instead of posting it, so nothing leaves this machine. */
    fun testDiscordWebhook(call: Call): Any {
        val hook = call.store.discordWebhooks[call.me.id] ?: throw ApiError(400, "webhook_url_required", "Add the webhook URL first")
        hook.lastSentAt = call.now
        call.log.add("discord webhook test of ${call.me.username} recorded for ${hook.url}")
        return webhookJson(hook)
    }

    fun steamStatus(call: Call): Any {
        val name = call.store.serviceLinks[call.me.id to "steam"]
        return mapOf("configured" to true, "connected" to (name != null), "personaName" to name.orEmpty())
    }

    /** What a user plays on Steam: the stand-in links an account but reads no play state from it. */
    fun steamActivity(call: Call): Any = mapOf("connected" to ((call.path("userId") to "steam") in call.store.serviceLinks))

    fun kickAuthUrl(call: Call): Any = authUrl(call, "kick")

    fun steamAuthUrl(call: Call): Any = authUrl(call, "steam")

    fun disconnectKick(call: Call): Any = Unit.also { call.store.platformLinks.remove(call.me.id to "kick") }

    fun disconnectSteam(call: Call): Any = Unit.also { call.store.serviceLinks.remove(call.me.id to "steam") }

    /** Where the browser lands after signing in at the service; it links that service's account. */
    fun serviceCallback(call: Call): Any {
        val (userId, service) = call.store.serviceSignIns.remove(call.query("state").orEmpty())
            ?.takeIf { it.second == call.path("service") }
            ?: throw ApiError(400, "invalid_state", "This sign-in link has expired")
        val user = call.store.user(userId) ?: throw ApiError(404, "user_not_found", "No such user")
        // A Kick account is also a restream platform, whose status the streams' handlers read.
        if (service == "kick") call.store.platformLinks[userId to service] = PlatformLink(user.username) else call.store.serviceLinks[userId to service] = user.username
        call.log.add("$service account linked to ${user.username}")
        return mapOf("connected" to true)
    }

    /** The stand-in's own sign-in page for [service]: nothing is opened outside this machine. */
    private fun authUrl(call: Call, service: String): Any {
        val state = Secrets.token(12)
        call.store.serviceSignIns[state] = call.me.id to service
        return mapOf("url" to "http://${call.header("Host")}/api/v1/integrations/$service/callback?state=$state")
    }

    /** The caller's security log, newest first. */
    fun securityLog(call: Call): Any = mapOf(
        "events" to call.store.securityEvents.filter { it.userId == call.me.id }.sortedByDescending { it.id }.map {
            linkedMapOf("id" to it.id, "kind" to it.kind, "deviceName" to it.deviceName, "createdAt" to it.createdAt.toString())
        },
    )

    /** The accounts the caller has blocked. */
    fun blockedUsers(call: Call): Any = call.store.blocks.filter { it.first == call.me.id }.mapNotNull { call.store.user(it.second) }
        .map { linkedMapOf("userId" to it.id, "displayName" to it.displayName, "username" to it.username, "avatarId" to it.avatarId) }

    private fun webhookJson(hook: DiscordWebhook?): Map<String, Any?> = linkedMapOf(
        "available" to true,
        "configured" to (hook != null),
        "webhookHint" to hook?.url?.let { "…" + it.takeLast(6) }.orEmpty(),
        "enabled" to (hook?.enabled ?: true),
        "message" to hook?.message.orEmpty(),
        "title" to hook?.title.orEmpty(),
        "color" to (hook?.color ?: "#5865F2"),
        "botName" to hook?.botName.orEmpty(),
        "avatarMediaId" to hook?.avatarMediaId.orEmpty(),
        "lastSentAt" to hook?.lastSentAt?.toString(),
    )

    private companion object {
        val webhookUrl = Regex("^https://(discord|discordapp)\\.com/api/webhooks/\\d+/[\\w-]+$")
    }
}
