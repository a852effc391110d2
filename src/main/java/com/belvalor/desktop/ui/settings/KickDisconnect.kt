/*
 * Unlinks the Kick account through the API, checking the response with requireSuccess because no
 * data is read back.
 */
package com.belvalor.desktop.ui.settings

import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.requireSuccess

internal class KickDisconnect(
    private val api: PickleApi,
) {
    suspend operator fun invoke() {
        api.disconnectKick().requireSuccess()
    }
}
