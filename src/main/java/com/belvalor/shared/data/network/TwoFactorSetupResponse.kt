/*
 * Carries two-factor setup data: a secret, its otpauth URI and optional QR rows.
 */
package com.belvalor.shared.data.network

data class TwoFactorSetupResponse(
    val secret: String = "",
    val otpauthUri: String = "",
    val qrSize: Int = 0,
    val qrRows: List<String>? = null,
)
