/*
 * A reaction paired with its count, defaulting to an empty reaction and zero.
 */
package com.belvalor.shared.data.network

data class DirectReactionSummary(
    val reaction: String = "",
    val count: Int = 0
)
