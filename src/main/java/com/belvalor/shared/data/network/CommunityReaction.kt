/*
 * Pairs a reaction string with its count; every field has a default, so a no-argument constructor
 * exists.
 */
package com.belvalor.shared.data.network

data class CommunityReaction(
    val reaction: String = "",
    val count: Int = 0
)
