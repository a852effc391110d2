/*
 * Carries a restriction reason; durationHours stays null unless it is given.
 */
package com.belvalor.shared.data.network

data class RestrictionRequest(val reason: String, val durationHours: Long? = null)
