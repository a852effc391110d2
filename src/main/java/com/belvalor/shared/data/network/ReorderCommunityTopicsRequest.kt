/*
 * Carries a list of community topic IDs as one reorder request body.
 */
package com.belvalor.shared.data.network

data class ReorderCommunityTopicsRequest(val topicIds: List<Long>)
