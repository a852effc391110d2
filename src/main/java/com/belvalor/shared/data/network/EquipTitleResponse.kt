/*
 * Holds the equipped title, which defaults to an empty string when not set.
 */
package com.belvalor.shared.data.network

data class EquipTitleResponse(
    val equippedTitle: String = "",
)
