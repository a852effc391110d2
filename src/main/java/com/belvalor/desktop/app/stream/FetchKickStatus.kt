/*
 * Loads kickStatus from the owner's api and returns null instead of throwing when the call or
 * requireData fails.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.KickStatus
import com.belvalor.shared.data.network.requireData

private class FetchKickStatus(
    private val owner: StreamViewModel,
) {
    suspend operator fun invoke(): KickStatus? = runCatching { owner.api.kickStatus().requireData() }.getOrNull()
}
