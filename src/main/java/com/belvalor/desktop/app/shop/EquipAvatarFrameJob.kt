/*
 * Toggles an avatar frame on the server, mirrors the result in the local list, then reloads the
 * profile.
 */
package com.belvalor.desktop.app.shop

import com.belvalor.shared.data.network.AvatarFrameDto
import com.belvalor.shared.data.network.requireData

internal suspend fun equipAvatarFrameJob(dto: AvatarFrameDto, vm: StoreViewModel) {
    val next = !dto.equipped
    if (next) vm.api.equipAvatarFrame(dto.id).requireData()
    else vm.api.unequipAvatarFrame().requireData()
    // Leaves at most one frame equipped; when next is false, every entry becomes unequipped.
    vm.avatarFrames = vm.avatarFrames?.map { it.copy(equipped = next && it.id == dto.id) }
    vm.loadUserProfile()
}
