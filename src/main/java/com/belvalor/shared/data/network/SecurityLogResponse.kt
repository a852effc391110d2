/*
 * Wraps a list of security events, which defaults to an empty list.
 */
package com.belvalor.shared.data.network

data class SecurityLogResponse(val events: List<SecurityEvent> = emptyList())
