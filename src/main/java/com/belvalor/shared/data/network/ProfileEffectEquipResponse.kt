/*
 * Holds the id of the equipped effect, which defaults to an empty string.
 */
package com.belvalor.shared.data.network

data class ProfileEffectEquipResponse(
    val equippedEffectId: String = "",
)
