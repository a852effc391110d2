/*
 * Carries a role as a free-form string, with no allowed values enforced here.
 */
package com.belvalor.shared.data.network

data class SetCommunityRoleRequest(val role: String)
