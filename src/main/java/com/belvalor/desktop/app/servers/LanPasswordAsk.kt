package com.belvalor.desktop.app.servers

import com.belvalor.shared.data.network.MinecraftWorldDto

/** state of a password prompt for a LAN world. */
data class LanPasswordAsk(
    val world: MinecraftWorldDto,
    val error: String? = null,
    val busy: Boolean = false,
)
