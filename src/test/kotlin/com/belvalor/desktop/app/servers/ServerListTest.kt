/*
 * Builds a fixed mix of local worlds and one global server, then checks how ServerList turns them
 * into keyed entries and how applyFilter narrows and orders them. Every applyFilter call starts
 * from the same entries list, so the assertions do not depend on one another.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.MinecraftWorldDto
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ServerListTest {
    /**
     * One flag sets status, hostConnected and minecraftReady together, so a world is either fully
     * up or fully preparing; updatedAt repeats createdAt.
     */
    private fun world(id: String, host: String, online: Boolean, version: String = "1.21", guests: Int = 0, createdAt: String) =
        MinecraftWorldDto(
            id = id, name = "World $id", version = version, hostUserId = host, hostName = "Host $host", port = 7551,
            status = if (online) "online" else "preparing", hostConnected = online, minecraftReady = online,
            guestCount = guests, createdAt = createdAt, updatedAt = createdAt,
        )

    /**
     * "me" is the signed-in user's id, so world a is the own world even while it is offline.
     */
    private val entries = ServerList.buildEntries(
        listOf(
            world("a", "me", online = false, createdAt = "2026-01-03"),
            world("b", "bob", online = true, version = "1.20", guests = 4, createdAt = "2026-01-01"),
            world("c", "eve", online = false, createdAt = "2026-01-05"),
        ),
        listOf(GlobalServerDto(id = "g", name = "Skyblock", theme = "pvp", version = "1.21", hostName = "Zed", guestCount = 9, createdAt = "2026-01-02")),
        "me",
    )

    @Test
    fun `own and joinable worlds are listed with global servers, filtered and sorted`() {
        // The other host's offline world is left out; the own one stays.
        assertEquals(listOf("local:a", "local:b", "global:g"), entries.map { it.key })
        // The default order here is a, g, b, which matches their createdAt dates 01-03, 01-02 and
        // 01-01, newest first.
        assertEquals(listOf("local:a", "global:g", "local:b"), ServerList.applyFilter(entries, ServerFilter()).map { it.key })
        // Players orders by guest count, highest first: g has 9, b has 4 and a has 0.
        assertEquals(listOf("global:g", "local:b", "local:a"), ServerList.applyFilter(entries, ServerFilter(sort = SortMode.Players)).map { it.key })
        // The query is trimmed and matched without regard to case, and "Host bob" is b's host
        // name.
        assertEquals(listOf("local:b"), ServerList.applyFilter(entries, ServerFilter(query = " host BOB ")).map { it.key })
        assertEquals(listOf("global:g"), ServerList.applyFilter(entries, ServerFilter(version = "1.21", type = "global")).map { it.key })
        // g's theme is pvp and b runs 1.20, so only a is left, and the own local world passes a
        // "social" theme filter.
        assertEquals(listOf("local:a"), ServerList.applyFilter(entries, ServerFilter(theme = "social", version = "1.21")).map { it.key })
        assertEquals(listOf("1.21", "1.20"), ServerList.distinctVersions(entries))
    }
}
