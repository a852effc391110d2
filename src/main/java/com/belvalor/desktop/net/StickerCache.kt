/*
 * Keeps sticker packs in Compose state, loaded from stickers.json in the app data directory and
 * replaced by fetches from PickleApi, and parses sticker tags in message text. loadPacks seeds the
 * state from disk, and refreshPacks overwrites both the state and the file. Lookups read whatever
 * packs currently holds.
 */
package com.belvalor.desktop.net

import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvalor.desktop.core.AppDataPaths
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.StickerDto
import com.belvalor.shared.data.network.StickerPackDto
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.settings.AppLanguage
import java.nio.file.Files
import java.nio.file.Path

object StickerCache {
    private val gson = Gson()
    private val stickersFile: Path by lazy { resolveStickersPath() }
    /**
     * Held in mutableStateOf so that composables reading packs recompose when the list is
     * replaced.
     */
    private val packsState = mutableStateOf<List<StickerPackDto>>(emptyList())

    val packs: List<StickerPackDto>
        get() = packsState.value

    /**
     * A missing file, a parse error or a null result leaves the current packs unchanged.
     */
    fun loadPacks() {
        runCatching {
            val type = object : TypeToken<List<StickerPackDto>>() {}.type
            Files.readString(stickersFile).let { json ->
                gson.fromJson<List<StickerPackDto>>(json, type)
            }
        }.getOrNull()?.let { packsState.value = it }
    }

    suspend fun refreshPacks(api: PickleApi) {
        val fresh = runCatching { api.stickerPacks().requireData() }
            .getOrNull()
            ?.filter { it.id.isNotBlank() }
            .orEmpty()
        // A failed or empty fetch keeps the previous packs instead of clearing them.
        if (fresh.isEmpty()) return
        packsState.value = fresh
        // A write failure is ignored, and the state already holds the fresh list.
        runCatching { Files.writeString(stickersFile, gson.toJson(fresh)) }
    }

    fun isStickerTag(text: String?): Boolean {
        if (text.isNullOrEmpty() || !text.contains("<sticker.")) return false
        return fullStickerTag.matches(text)
    }

    fun findSticker(packId: String, stickerId: String): StickerDto? =
        packs.find { it.id == packId }?.stickers?.find { it.id == stickerId }

    fun findStickerByTag(text: String?): StickerDto? {
        val match = text?.let { fullStickerTag.matchEntire(it) } ?: return null
        return findSticker(match.groupValues[1], match.groupValues[2])
    }

    fun resolveUrl(dto: StickerDto, language: AppLanguage): String? {
        // Russian always uses url. Any other language uses urlEn unless it is blank.
        val raw = if (language != AppLanguage.Russian && dto.urlEn.isNotBlank()) {
            dto.urlEn
        } else {
            dto.url
        }
        return MediaUrlResolver.resolveMediaUrl(raw)
    }

    fun replaceStickerTags(text: String, replacement: String): String {
        if (!text.contains("<sticker.")) return text
        return text.replace(inlineStickerTag, replacement)
    }

    /**
     * The whole text must be one tag. For example, " <sticker.cats.wave_1> " matches with groups
     * cats and wave_1, but uppercase letters fail.
     */
    private val fullStickerTag =
        Regex("""^\s*<sticker\.([a-z0-9_]{1,40})\.([a-z0-9_]{1,40})>\s*$""")
    /**
     * This pattern is unanchored, so every tag inside longer text gets replaced.
     */
    private val inlineStickerTag =
        Regex("""<sticker\.([a-z0-9_]{1,40})\.([a-z0-9_]{1,40})>""")

    private fun resolveStickersPath(): Path =
        AppDataPaths.dataDir.resolve("stickers.json")
}
