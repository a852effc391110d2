/*
 * Wraps local worlds and global servers behind one read-only view, so list code can filter, sort
 * and show both kinds alike. Each variant holds its DTO and computes every property in a getter on
 * access, so an entry always reflects the DTO it wraps.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.MinecraftWorldDto

sealed interface ServerEntry {
    val key: String
    val edition: String
    val name: String
    val version: String
    val theme: String
    val source: String
    val playerCount: Int
    val maxPlayers: Int
    val createdAt: String
    val description: String
    val avatarUri: String?
    val hostName: String
    val hostUserId: String

    data class Local(val world: MinecraftWorldDto) : ServerEntry {
        /**
         * The prefix keeps keys distinct across both kinds, even when a world and a global server
         * share an id.
         */
        override val key get() = "local:${world.id}"
        override val edition get() = world.edition
        override val name get() = world.name
        override val version get() = world.version
        override val theme get() = world.theme
        override val source get() = "local"
        /**
         * Counts the host along with the guests, so a world with 3 guests shows 4 players; global
         * entries count guests only.
         */
        override val playerCount get() = world.guestCount + 1
        /**
         * A stored limit of 0 or less is raised to 1, so a local world never reports a limit below
         * one.
         */
        override val maxPlayers get() = world.maxPlayers.coerceAtLeast(1)
        override val createdAt get() = world.createdAt
        override val description get() = world.description
        override val avatarUri get() = world.avatarUri
        override val hostName get() = world.hostName
        override val hostUserId get() = world.hostUserId
    }

    data class Global(val server: GlobalServerDto) : ServerEntry {
        override val key get() = "global:${server.id}"
        /**
         * A missing edition is treated as bedrock.
         */
        override val edition get() = server.edition ?: "bedrock"
        override val name get() = server.name
        override val version get() = server.version
        override val theme get() = server.theme
        override val source get() = "global"
        override val playerCount get() = server.guestCount
        override val maxPlayers get() = server.maxPlayers
        override val createdAt get() = server.createdAt
        override val description get() = server.description
        override val avatarUri get() = server.avatarUri
        override val hostName get() = server.hostName
        override val hostUserId get() = server.hostUserId
    }
}
