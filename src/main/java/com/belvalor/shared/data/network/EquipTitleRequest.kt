/*
 * Carries one required title key as the whole payload.
 */
package com.belvalor.shared.data.network

data class EquipTitleRequest(
    val titleKey: String,
)
