/*
 * Carries the ids of opened unlocks as a required list of Long values.
 */
package com.belvalor.shared.data.network

data class OpenedUnlocksRequest(
    val ids: List<Long>,
)
