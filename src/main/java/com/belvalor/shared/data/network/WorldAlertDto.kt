/*
 * Describes a world alert, its host and its world details; every field has a default, and kind
 * starts as WorldAlertKind.CRITERIA.
 */
package com.belvalor.shared.data.network

data class WorldAlertDto(
    val id: String = "",
    val kind: String = WorldAlertKind.CRITERIA,
    val hostUserId: String = "",
    val hostName: String = "",
    val hostUsername: String = "",
    val hostAvatarUri: String? = null,
    val version: String = "",
    val theme: String = "",
    val worldType: String = "",
)
