/*
 * Carries a single integer amount for a stream gift request.
 */
package com.belvalor.shared.data.network

data class StreamGiftRequest(val amount: Int)
