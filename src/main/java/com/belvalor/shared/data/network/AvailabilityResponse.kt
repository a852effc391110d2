/*
 * Holds a single required available flag that has no default.
 */
package com.belvalor.shared.data.network

data class AvailabilityResponse(val available: Boolean)
