/*
 * Carries one going flag with no default, so callers must choose true or false.
 */
package com.belvalor.shared.data.network

data class SetEventGoingRequest(val going: Boolean)
