/*
 * Toggles a stream frame on the server, then mirrors the result in the cached frame list.
 */
package com.belvalor.desktop.app.shop

import com.belvalor.shared.data.avatarframes.StreamFrameDto
import com.belvalor.shared.data.network.requireData

internal suspend fun equipStreamFrameJob(dto: StreamFrameDto, vm: StoreViewModel) {
    // A null equipped flag counts as off, so the toggle equips.
    val next = !(dto.equipped ?: false)
    if (next) vm.api.equipStreamFrame(dto.id ?: "").requireData()
    else vm.api.unequipStreamFrame().requireData()
    // Ids are compared as nullable values.
    vm.streamFrames = vm.streamFrames?.map { it.copy(equipped = next && it.id == dto.id) }
}
