package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.ProfileEffect
import com.belvalor.shared.domain.model.ProfileEffectLayer

data class ProfileEffectDto(
    val id: String = "",
    val nameRu: String = "",
    val nameEn: String = "",
    val nameDe: String = "",
    val price: Int = 0,
    val animationType: Int = 1,
    val thumbnail: String = "",
    val reducedMotion: String = "",
    val staticFrame: String = "",
    val layers: List<ProfileEffectLayerDto> = emptyList(),
    val owned: Boolean = false,
    val equipped: Boolean = false,
    val originalPrice: Int = 0,
    val season: String? = null,
    val saleEndsAt: String? = null,
) {
    fun toDomain(): ProfileEffect {
        // Fallback: if RU/DE names are blank, use EN name
        val resolvedNameRu = nameRu.ifBlank { nameEn }
        // ifBlank also treats whitespace-only names as blank; if nameEn is blank too, the resolved
        // names stay blank.
        val resolvedNameDe = nameDe.ifBlank { nameEn }
        return ProfileEffect(
            id = id,
            nameRu = resolvedNameRu,
            nameEn = nameEn,
            nameDe = resolvedNameDe,
            price = price,
            animationType = animationType,
            thumbnail = thumbnail,
            reducedMotion = reducedMotion,
            staticFrame = staticFrame,
            layers = layers.sortedBy { it.zIndex }.map {
                // Layers reach this point already sorted ascending by zIndex, and sortedBy is
                // stable, so ties keep payload order; for example, zIndex values 2, 0, 1 map out
                // as 0, 1, 2.
                ProfileEffectLayer(
                    asset = it.asset,
                    width = it.width,
                    height = it.height,
                    x = it.x,
                    y = it.y,
                    zIndex = it.zIndex,
                    loop = it.loop,
                    start = it.start,
                    duration = it.duration,
                    loopDelay = it.loopDelay,
                )
            },
            owned = owned,
            equipped = equipped,
            originalPrice = originalPrice,
            season = season,
            saleEndsAt = saleEndsAt,
        )
    }
}
