/*
 * Holds a poll with its options, vote total and the viewer's choice.
 */
package com.belvalor.shared.domain.model

data class PostPoll(
    val id: Long = 0,
    val question: String = "",
    val options: List<PostPollOption> = emptyList(),
    val totalVotes: Int = 0,
    val myOptionId: Long? = null,
) {
    /**
     * Recomputed from myOptionId on every read.
     */
    val hasVoted: Boolean get() = myOptionId != null
}
