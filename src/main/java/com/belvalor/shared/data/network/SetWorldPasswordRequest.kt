/*
 * Carries one password string as a plain field, with no checks applied here.
 */
package com.belvalor.shared.data.network

data class SetWorldPasswordRequest(val password: String)
