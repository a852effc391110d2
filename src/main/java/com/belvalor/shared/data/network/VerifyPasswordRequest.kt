/*
 * carries a password plus a purpose string together as one request payload.
 */
package com.belvalor.shared.data.network

data class VerifyPasswordRequest(val password: String, val purpose: String)
