/*
 * Wraps a single required reaction string that has no default value.
 */
package com.belvalor.shared.data.network

data class ReactionRequest(val reaction: String)
