package com.belvalor.desktop.app.shop

import com.belvalor.shared.data.network.ProfileEffectDto
import com.belvalor.shared.data.network.requireData

/**
 * Toggles a profile effect on the server, then mirrors the result in the cached effect list.
 */
internal suspend fun equipProfileEffectJob(dto: ProfileEffectDto, vm: StoreViewModel) {
    val next = !dto.equipped
    if (next) vm.api.equipProfileEffect(dto.id).requireData()
    else vm.api.unequipProfileEffect().requireData()
    // Only the chosen effect stays equipped after equipping; unequipping clears every entry's
    // flag.
    vm.profileEffects = vm.profileEffects?.map { it.copy(equipped = next && it.id == dto.id) }
}
