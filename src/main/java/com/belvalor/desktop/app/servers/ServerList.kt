package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.MinecraftWorldDto
import java.net.URLEncoder

object ServerList {

    // The user's own worlds are always kept; others only when online and ready to join.
    fun filterWorlds(worlds: List<MinecraftWorldDto>, userId: String): List<MinecraftWorldDto> =
        worlds.filter { world ->
            world.hostUserId == userId ||
                (world.status == "online" && world.hostConnected && world.minecraftReady)
        }

    /**
     * Local entries come before global ones, and the stable sorts in applyFilter keep that order
     * among ties.
     */
    fun buildEntries(
        worlds: List<MinecraftWorldDto>,
        servers: List<GlobalServerDto>,
        userId: String,
    ): List<ServerEntry> =
        filterWorlds(worlds, userId).map(ServerEntry::Local) + servers.map(ServerEntry::Global)

    /**
     * An entry survives only if it passes every active criterion. The trimmed query must appear in
     * the name or host name, ignoring case, and theme, version and type must match exactly. Type
     * is compared with the entry's source, local or global.
     */
    fun applyFilter(source: List<ServerEntry>, filter: ServerFilter): List<ServerEntry> {
        val query = filter.query.trim()
        val filtered = source.filter { entry ->
            !(
                (
                    query.isNotEmpty() &&
                        !entry.name.contains(query, ignoreCase = true) &&
                        !entry.hostName.contains(query, ignoreCase = true)
                    ) ||
                    (filter.theme.isNotEmpty() && entry.theme != filter.theme) ||
                    (filter.version.isNotEmpty() && entry.version != filter.version) ||
                    (filter.type.isNotEmpty() && entry.source != filter.type)
                )
        }
        return when (filter.sort) {
            // createdAt is compared as text, so the order is chronological only when the
            // timestamps also sort that way as strings.
            SortMode.New -> filtered.sortedByDescending { it.createdAt }
            SortMode.Players -> filtered.sortedByDescending { it.playerCount }
        }
    }

    /**
     * Versions sort as strings, so 1.9 comes before 1.21.
     */
    fun distinctVersions(source: List<ServerEntry>): List<String> =
        source.map { it.version }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedDescending()

    fun addressOf(dto: GlobalServerDto): String? = when (dto.edition) {
        "java" -> dto.address.ifBlank { "${dto.host}:${dto.port}" }
        "both" -> {
            // A blank host or a port of 0 or less gives no address.
            val host = dto.host.takeIf { it.isNotBlank() && dto.javaPort > 0 }
            // The Java default port 25565 is left off, so host a with port 25565 yields a, while
            // port 25570 yields a:25570.
            if (host == null) null else if (dto.javaPort == 25565) host else "$host:${dto.javaPort}"
        }
        else -> null
    }

    /**
     * The port part is checked only by digit count, so host:70000 matches.
     */
    fun isValidAddress(address: String): Boolean =
        "^[A-Za-z0-9._-]{1,255}(:\\d{1,5})?$".toRegex().matches(address)

    fun buildServerUrl(serverName: String, address: String): String {
        // Trimmed and cut to 40 characters; a blank name falls back to Pickle.
        val safeName = serverName.trim().take(40).ifBlank { "Pickle" }
        // URLEncoder turns spaces into +, which is rewritten as %20. A literal + is already
        // encoded as %2B, so it is left untouched.
        val encoded = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")
        return "minecraft://?addExternalServer=$encoded|$address"
    }

    /**
     * Out-of-range or non-numeric input such as 0, 65536 or abc gives null.
     */
    fun parsePort(value: String): Int? =
        value.toIntOrNull()?.takeIf { it in 1..65535 }

    fun defaultPort(edition: String): Int = if (edition == "java") 25565 else 19132

    fun toPlatform(edition: String): String = if (edition == "java") "java" else ""

    /**
     * Any edition other than java or both, including unknown values, is labelled Bedrock.
     */
    fun editionLabel(edition: String): String = when (edition) {
        "java" -> "Java"
        "both" -> "Java + Bedrock"
        else -> "Bedrock"
    }
}
