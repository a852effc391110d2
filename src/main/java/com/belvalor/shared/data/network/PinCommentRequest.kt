/*
 * Carries a single required flag that sets a comment's pinned state.
 */
package com.belvalor.shared.data.network

data class PinCommentRequest(val pinned: Boolean)
