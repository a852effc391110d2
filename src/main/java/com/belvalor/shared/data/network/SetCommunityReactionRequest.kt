/*
 * Carries a single reaction string, with no format or emptiness check here.
 */
package com.belvalor.shared.data.network

data class SetCommunityReactionRequest(val reaction: String)
