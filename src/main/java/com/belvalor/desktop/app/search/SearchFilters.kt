package com.belvalor.desktop.app.search

import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.MinecraftWorldDto
import com.belvalor.shared.domain.model.Hashtag
import com.belvalor.shared.domain.model.LiveStream
import kotlin.comparisons.compareBy

/**
 * Pure filtering logic for the search overlay — no Compose, no IO.
 */
object SearchFilters {

    /**
     * Caps every filtered list, so the search overlay never shows more than five hits per section.
     */
    private const val MAX_RESULTS = 5

    fun normalize(query: String): String = query.trim()

    /** "#pick" and "pick" should match the same hashtags. */
    fun stripHashPrefix(query: String): String = normalize(query).removePrefix("#")

    /** Hashtag suggestions: partial, case-insensitive, prefix matches ranked first. */
    fun filterHashtags(hashtags: List<Hashtag>, query: String): List<Hashtag> {
        // An empty or whitespace-only query becomes an empty needle, and every item contains an
        // empty string, so all items pass and only the top five remain.
        val needle = stripHashPrefix(query)
        return hashtags
            .filter { it.name.contains(needle, ignoreCase = true) }
            .sortedWith(
                compareBy(
                    { !it.name.startsWith(needle, ignoreCase = true) }, // prefix first
                    { -it.uses },
                ),
            )
            .take(MAX_RESULTS)
    }

    /** Live streams: partial, case-insensitive match on title or streamer. */
    fun filterLiveStreams(streams: List<LiveStream>, query: String): List<LiveStream> {
        val needle = normalize(query)
        return streams
            .filter {
                // The "@" is stripped from both the username and the query, so "@ann" and "ann"
                // match the same streamer.
                it.title.contains(needle, ignoreCase = true) ||
                    it.authorDisplayName.contains(needle, ignoreCase = true) ||
                    it.authorUsername.removePrefix("@")
                        .contains(needle.removePrefix("@"), ignoreCase = true)
            }
            .take(MAX_RESULTS)
    }

    /** Worlds: partial, case-insensitive match on name or host. */
    fun filterWorldHits(hits: List<WorldHit>, query: String): List<WorldHit> {
        val needle = normalize(query)
        return hits
            .filter {
                it.name.contains(needle, ignoreCase = true) ||
                    it.detail.contains(needle, ignoreCase = true)
            }
            .take(MAX_RESULTS)
    }

    /**
     * Keys are prefixed "global:" or "local:" so a server and a local world that share an id stay
     * distinct, and servers are listed first.
     */
    fun buildWorldHits(
        worlds: List<MinecraftWorldDto>,
        servers: List<GlobalServerDto>,
    ): List<WorldHit> =
        servers.map { WorldHit("global:${it.id}", it.name, it.address) } +
            worlds.map { WorldHit("local:${it.id}", it.name, it.hostName) }

    /** Keep the last search-submitted queries, most recent first, deduplicated. */
    fun recentQueries(current: List<String>, submitted: String): List<String> {
        val normalized = normalize(submitted)
        // Queries shorter than two characters after trimming are not stored, and the list comes
        // back unchanged.
        if (normalized.length < 2) return current
        // A repeat of an existing query, ignoring case, is removed from its old place so it moves
        // to the front and never appears twice.
        val without = current.filterNot { it.equals(normalized, ignoreCase = true) }
        return (listOf(normalized) + without).take(8)
    }
}
