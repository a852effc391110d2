/*
 * Immutable value for one mission: its key, progress against target, completion flag and reward.
 */
package com.belvalor.shared.domain.model

data class MissionProgress(
    val key: String,
    val progress: Int,
    val target: Int,
    val completed: Boolean,
    val reward: Int
)
