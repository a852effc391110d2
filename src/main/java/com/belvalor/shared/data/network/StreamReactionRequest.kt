/*
 * Holds one reaction as a plain string, with no checks on its content.
 */
package com.belvalor.shared.data.network

data class StreamReactionRequest(val reaction: String)
