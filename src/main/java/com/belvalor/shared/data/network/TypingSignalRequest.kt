/*
 * Carries one flag saying whether typing has started or stopped.
 */
package com.belvalor.shared.data.network

data class TypingSignalRequest(
    val typing: Boolean
)
