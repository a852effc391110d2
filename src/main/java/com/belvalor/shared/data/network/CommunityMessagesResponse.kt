/*
 * Wraps community messages; unlike the readers response, the list defaults to null.
 */
package com.belvalor.shared.data.network

data class CommunityMessagesResponse(val messages: List<CommunityMessage>? = null)
