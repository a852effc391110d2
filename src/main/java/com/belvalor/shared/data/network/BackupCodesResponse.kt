/*
 * Backup code list, null by default, so an absent list stays distinct from an empty one.
 */
package com.belvalor.shared.data.network

data class BackupCodesResponse(
    val backupCodes: List<String>? = null
)
