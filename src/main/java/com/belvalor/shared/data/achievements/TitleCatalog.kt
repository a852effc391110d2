package com.belvalor.shared.data.achievements

import com.belvalor.shared.data.network.AchievementCatalogDto
import com.belvalor.shared.data.network.AchievementDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.settings.AppLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-wide cache of the server title catalog. Titles are resolved from
 * their keys against this cache.
 */
object TitleCatalog {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableCatalog = MutableStateFlow<AchievementCatalogDto?>(null)
    val catalog: StateFlow<AchievementCatalogDto?> = mutableCatalog.asStateFlow()

    private var api: PickleApi? = null

    @Volatile
    private var loading = false

    /**
     * Replaces any earlier API and refetches at once; before this call refresh and resolve find
     * nothing to work with.
     */
    fun initialize(api: PickleApi) {
        this.api = api
        refresh()
    }

    /**
     * Refetch the catalog in the background, retrying a few times with
     * increasing delays. No-op without an API or while a refresh is already
     * in flight.
     */
    fun refresh() {
        val client = api ?: return
        // The check and set are not atomic, so two threads calling at once can both pass and start
        // two refresh loops.
        if (loading) return
        loading = true
        scope.launch {
            // A fixed number of spaced attempts; stops at the first
            // response that carries a catalog.
            for (delayMs in listOf(0L, 3_000L, 10_000L, 30_000L)) {
                if (delayMs > 0) delay(delayMs)
                // Any exception, including a network failure, counts as a failed attempt rather
                // than ending the loop.
                val data = runCatching { client.achievementCatalog().data }.getOrNull()
                if (data != null) {
                    mutableCatalog.value = data
                    break
                }
            }
            // Reset after every attempt has failed as well, so a later refresh can try again; the
            // cached catalog stays as it was.
            loading = false
        }
    }

    fun achievement(key: String): AchievementDto? =
        mutableCatalog.value?.achievements?.firstOrNull { it.key == key }

    /**
     * Resolve a title key ("ach:{key}:{tier}" or "custom:{key}") to display
     * data. Blank or unknown keys, or a catalog that isn't loaded yet,
     * resolve to null.
     */
    fun resolve(
        titleKey: String?,
        language: AppLanguage,
        catalog: AchievementCatalogDto? = mutableCatalog.value,
    ): ResolvedTitle? {
        if (titleKey.isNullOrBlank() || catalog == null) return null
        // A key with extra colons splits into more parts and matches neither form, so it resolves
        // to null.
        val parts = titleKey.split(":")
        return when {
            parts.size == 3 && parts[0] == "ach" -> {
                val tier = parts[2].toIntOrNull() ?: return null
                val ach = catalog.achievements.firstOrNull { it.key == parts[1] } ?: return null
                // Tiers are 1-based, so tier 1 maps to steps[0]; tier 0, a negative tier or one
                // past the last step resolves to null.
                val step = ach.steps?.getOrNull(tier - 1) ?: return null
                ResolvedTitle(step.title.pick(language), step.rarity)
            }
            parts.size == 2 && parts[0] == "custom" -> {
                val custom = catalog.customTitles.firstOrNull { it.key == parts[1] } ?: return null
                // Custom titles carry no rarity of their own and always resolve as "special".
                ResolvedTitle(custom.name.pick(language), "special")
            }
            else -> null
        }
    }
}
