/*
 * carries an email and a code together as one request payload.
 */
package com.belvalor.shared.data.network

data class VerifyResetRequest(val email: String, val code: String)
