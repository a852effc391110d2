package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.AvatarFrame
import com.belvalor.shared.domain.model.AvatarFrameStore

data class AvatarFrameStoreResponse(
    val balance: Int,
    val equippedFrameId: String,
    val items: List<AvatarFrameDto>
) {
    fun toDomain() = AvatarFrameStore(
        balance = balance,
        equippedFrameId = equippedFrameId,
        items = items.map {
            // Arguments are positional, so their order must match the AvatarFrame constructor; a
            // mismatch between two fields of the same type would compile but swap their values.
            // ifBlank also treats a whitespace-only German name as missing.
            AvatarFrame(
                it.id,
                it.nameRu,
                it.nameEn,
                // German name falls back to the English one when missing
                it.nameDe.ifBlank { it.nameEn },
                it.asset,
                it.category,
                it.price,
                it.owned,
                it.equipped,
                it.avatarPercent,
                it.originalPrice,
                it.season,
                it.saleEndsAt
            )
        }
    )
}
