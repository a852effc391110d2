/*
 * Carries a list of community role IDs as one reorder request body.
 */
package com.belvalor.shared.data.network

data class ReorderCommunityRolesRequest(val roleIds: List<Long>)
