/*
 * Holds one game between the left and right streams of a costream; defaults give a pending
 * tug-of-war, while start, end, finish and winner stay null until set.
 */
package com.belvalor.shared.data.network.costreamgames

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing this class.
 */
@Keep
data class CostreamGame(
    val id: Long = 0,
    val costreamId: Long = 0,
    val kind: String = "tug_of_war",
    val status: String = "pending",
    val startedBy: String = "",
    val leftStreamId: Long = 0,
    val rightStreamId: Long = 0,
    val state: TugOfWarState = TugOfWarState(),
    val createdAt: String = "",
    val updatedAt: String = "",
    val proposalExpiresAt: String = "",
    val startedAt: String? = null,
    val endsAt: String? = null,
    val finishedAt: String? = null,
    val winnerStreamId: Long? = null,
    val leftName: String = "",
    val rightName: String = "",
    val leftUserId: String = "",
    val rightUserId: String = "",
)
