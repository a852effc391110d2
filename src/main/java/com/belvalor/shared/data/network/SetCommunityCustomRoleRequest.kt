/*
 * Carries a nullable role id for setting a community custom role.
 */
package com.belvalor.shared.data.network

data class SetCommunityCustomRoleRequest(
    val roleId: Long?,
)
