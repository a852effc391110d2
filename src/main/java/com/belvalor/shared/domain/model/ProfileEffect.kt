package com.belvalor.shared.domain.model

/**
 * Профильный эффект.
 */
data class ProfileEffect(
    val id: String,
    /** Имя эффекта для 3 языков. */
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = nameEn,
    val price: Int = 0,
    val animationType: Int = 1,
    val thumbnail: String = "",
    /** Reduced-motion fallback. */
    val reducedMotion: String = "",
    /** Статичный кадр. */
    val staticFrame: String = "",
    /** Слои эффекта. */
    val layers: List<ProfileEffectLayer> = emptyList(),
    /** true если эффект уже куплен. */
    val owned: Boolean = false,
    /** true если эффект сейчас применён. */
    val equipped: Boolean = false,
    /** Исходная цена; больше [price] = скидка. */
    val originalPrice: Int = 0,
    val season: String? = null,
    val saleEndsAt: String? = null,
) {
    /** Скидка действует только при заданном [season]. */
    val onSale: Boolean get() = originalPrice > price && !season.isNullOrBlank()

    /** Длительность одного цикла анимации (мс). */
    val totalDurationMs: Int get() = layers.maxOfOrNull { it.start + it.duration } ?: 0
}

/**
 * German takes precedence over Russian when both flags are set; a blank localized name falls back
 * to nameEn.
 */
fun ProfileEffect.localizedName(russian: Boolean, german: Boolean): String =
    when {
        // nameDe defaults to nameEn, but an explicitly blank nameDe still needs this fallback.
        german -> nameDe.ifBlank { nameEn }
        russian -> nameRu.ifBlank { nameEn }
        else -> nameEn
    }
