/*
 * Wraps an optional profile effect and maps it to the domain model.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.ProfileEffect

data class PublicProfileEffectResponse(
    val effect: ProfileEffectDto? = null
) {
    /**
     * Returns null when no effect is present.
     */
    fun toDomain(): ProfileEffect? = effect?.toDomain()
}
