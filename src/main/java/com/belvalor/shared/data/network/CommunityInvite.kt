package com.belvalor.shared.data.network

/**
 * Every field has a default, so an instance can be built with no arguments; expiresAt and maxUses
 * stay null unless given.
 */
data class CommunityInvite(
    val id: Long = 0L,
    val code: String = "",
    val url: String = "",
    val name: String = "",
    /**
     * ID del creador. Puede ser null.
     */
    val createdById: String? = null,
    /**
     * Nombre legible del creador.
     */
    val createdBy: String = "",
    val expiresAt: String? = null,
    val maxUses: Int? = null,
    val uses: Int = 0,
    /**
     * `true` cuando el link está deshabilitado.
     */
    val disabled: Boolean = false,
    val status: String = "active",
    val createdAt: String = "",
)
