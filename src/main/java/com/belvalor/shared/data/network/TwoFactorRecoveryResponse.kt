/*
 * Holds an optional availability timestamp string, null when absent.
 */
package com.belvalor.shared.data.network

data class TwoFactorRecoveryResponse(val availableAt: String? = null)
