package com.belvalor.shared.data.network

/** Limits for creating a poll. */
object StreamPollRules {
    /**
     * Character limits for the question and each option.
     */
    const val QUESTION_LIMIT = 120
    const val OPTION_LIMIT = 60
    const val MIN_OPTIONS = 2
    /**
     * A poll needs between 2 and 5 options, inclusive.
     */
    const val MAX_OPTIONS = 5
    /** Allowed poll durations. */
    val DURATIONS = listOf(60, 120, 300, 600)
}
