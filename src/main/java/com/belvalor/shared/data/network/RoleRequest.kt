/*
 * A request body with a single role string and no default.
 */
package com.belvalor.shared.data.network

data class RoleRequest(val role: String)
