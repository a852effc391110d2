package com.belvalor.desktop.net

import com.google.gson.Gson
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.shared.data.network.DefaultArtCatalog
import com.belvalor.shared.data.network.PickleApi
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves default avatar / cover art ids to download URLs.
 *
 * The default-art catalog is fetched from the API and cached to `default_art.json` in the app data
 * directory; a default id missing from the catalog falls back to the server's asset URL for that id.
 */
object DefaultArtCache {
    /**
     * Only bare ids like "avatar_default_3" or "cover_default_12" match; any other prefix, suffix
     * or a non-numeric tail makes resolveUrlById return null.
     */
    private val defaultIdPattern = Regex("^(avatar|cover)_default_\\d+$")

    private val cacheFileLazy: Path by lazy { AppDataPaths.dataDir.resolve("default_art.json") }
    private fun cacheFile(): Path = cacheFileLazy
    private val gson = Gson()
    /**
     * Volatile so a catalog swapped in by refreshDefaults on a coroutine is seen by readers on
     * other threads without locking.
     */
    @Volatile private var catalog: DefaultArtCatalog = DefaultArtCatalog()

    fun loadCatalog() {
        // A missing, unreadable or malformed cache file leaves the current catalog in place
        // instead of throwing.
        runCatching { gson.fromJson(Files.readString(cacheFile()), DefaultArtCatalog::class.java) }
            .getOrNull()?.let { catalog = it }
    }

    /** Fetches the default-art bundle from the API and caches it; an empty or failed fetch is ignored. */
    suspend fun refreshDefaults(api: PickleApi) {
        val fresh = runCatching { api.packDefaults().data }.getOrNull() ?: return
        // An empty bundle is treated like a failed fetch, so a bad response never wipes a usable
        // catalog or its cache file.
        if (fresh.avatars.isEmpty() && fresh.covers.isEmpty()) return
        catalog = fresh
        // Write failures are swallowed; the in-memory catalog is already updated and stays valid
        // for this run.
        runCatching { Files.writeString(cacheFile(), gson.toJson(fresh)) }
    }

    /**
     * Resolves a bare default id to its download URL, or null if it isn't a default id.
     * Ids not found in the cached catalog fall back to the server's asset URL for the id.
     */
    fun resolveUrlById(id: String?): String? {
        if (id == null || !defaultIdPattern.matches(id)) return null
        // Avatars are searched before covers, so a duplicate id resolves to the avatar entry.
        return (catalog.avatars + catalog.covers).firstOrNull { it.id == id }?.url
            ?: ServerAddress.baseUrl("https://app.example/") + "api/v1/packs/assets/${if (id.startsWith("avatar")) "avatars" else "covers"}/$id.webp"
    }

    /**
     * Resolves picture [src] (wins) or a default [id] to a download URL, null for neither.
     */
    fun resolveUrl(src: String?, id: String?): String? = MediaUrlResolver.resolveMediaUrl(src) ?: resolveUrlById(id)

    /**
     * Resolves picture [src] (wins) or a default [id] to a download URL, null for neither; same as [resolveUrl].
     */
    fun resolveUrlOrDefault(src: String?, id: String?): String? =
        MediaUrlResolver.resolveMediaUrl(src) ?: resolveUrlById(id)
}
