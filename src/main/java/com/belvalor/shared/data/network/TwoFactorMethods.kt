/*
 * Helpers for two-factor method flags and countdowns; secondsLeft produces the number that clock
 * renders as minutes and zero-padded seconds.
 */
package com.belvalor.shared.data.network

import com.belvalor.shared.domain.model.TwoFactorChallenge
import java.time.Instant

internal object TwoFactorMethods {
    fun valid(code: Boolean, approval: Boolean): Boolean = code || approval

    fun startsWaiting(challenge: TwoFactorChallenge): Boolean = challenge.canApprove && challenge.approvalEnabled

    /**
     * An unparseable timestamp gives null and a past expiry clamps to 0; integer division
     * truncates, so 1999 ms left gives 1.
     */
    fun secondsLeft(expiresAt: String, nowMillis: Long = System.currentTimeMillis()): Long? = runCatching {
        ((Instant.parse(expiresAt).toEpochMilli() - nowMillis) / 1000).coerceAtLeast(0)
    }.getOrNull()

    /**
     * For example, 125 seconds renders as 2:05.
     */
    fun clock(seconds: Long): String = String.format("%d:%02d", seconds / 60, seconds % 60)
}
