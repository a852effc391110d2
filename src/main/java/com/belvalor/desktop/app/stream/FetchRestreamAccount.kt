/*
 * Reads the account from the owner's restreamStatus call, and gives null when the call or
 * requireData throws.
 */
package com.belvalor.desktop.app.stream

import com.belvalor.shared.data.network.RestreamAccount
import com.belvalor.shared.data.network.requireData

private class FetchRestreamAccount(
    private val owner: StreamViewModel,
) {
    suspend operator fun invoke(): RestreamAccount? = runCatching { owner.api.restreamStatus().requireData().account }.getOrNull()
}
