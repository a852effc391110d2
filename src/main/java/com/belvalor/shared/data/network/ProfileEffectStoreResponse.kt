/*
 * Holds the profile effect store data and turns it into the domain store model, converting the
 * item list along with it.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.ProfileEffectStore

data class ProfileEffectStoreResponse(
    val balance: Int = 0,
    val equippedEffectId: String = "",
    val items: List<ProfileEffectDto> = emptyList()
) {
    fun toDomain(): ProfileEffectStore = ProfileEffectStore(
        balance = balance,
        equippedEffectId = equippedEffectId,
        items = items.map { it.toDomain() }
    )
}
