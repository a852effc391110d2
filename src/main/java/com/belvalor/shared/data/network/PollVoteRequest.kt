/*
 * Carries the one chosen poll option id, which is required and has no default.
 */
package com.belvalor.shared.data.network

data class PollVoteRequest(val optionId: Long)
