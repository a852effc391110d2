/*
 * Reports an account's two-factor state, with its remaining backup codes and trusted devices.
 */
package com.belvalor.shared.data.network

/**
 * By default, a password and both code and approval methods are treated as present.
 */
data class TwoFactorStatusResponse(
    val enabled: Boolean = false,
    val enabledAt: String? = null,
    val backupCodesLeft: Int = 0,
    val trustedDevices: Int = 0,
    val required: Boolean = false,
    val hasPassword: Boolean = true,
    val recoveryAvailableAt: String? = null,
    val codeEnabled: Boolean = true,
    val approvalEnabled: Boolean = true,
)
