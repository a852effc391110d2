/*
 * Holds a global server update, where every field has a default.
 */
package com.belvalor.shared.data.network

data class UpdateGlobalServerRequest(
    val name: String = "",
    val description: String = "",
    val avatarMediaId: String? = null,
    val theme: String = "",
)
