/*
 * Holds a user id and device string, both required, with no defaults.
 */
package com.belvalor.shared.data.network

data class StartCallRequest(val userId: String, val device: String)
