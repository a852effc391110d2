/*
 * Holds store state: balance, equipped effect id, effect list, loading flag and nullable
 * pending-purchase id and error, all defaulting to empty values.
 */
package com.belvalor.shared.domain.model

data class ProfileEffectStore(
    val balance: Int = 0,
    val equippedEffectId: String = "",
    val items: List<ProfileEffect> = emptyList(),
    val isLoading: Boolean = false,
    val pendingPurchasedEffectId: String? = null,
    val error: String? = null,
)
