/*
 * Carries one step-up token, which must be given because it has no default.
 */
package com.belvalor.shared.data.network

data class EmailChangeRequestBody(val stepUpToken: String)
