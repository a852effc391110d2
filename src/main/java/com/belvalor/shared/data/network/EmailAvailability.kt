/*
 * Two email flags; with no arguments both are false, meaning unavailable and invalid.
 */
package com.belvalor.shared.data.network

data class EmailAvailability(val available: Boolean = false, val valid: Boolean = false)
