/*
 * Holds a set of chat privacy settings where every field defaults to null, so a caller can fill in
 * only some of them.
 */
package com.belvalor.shared.data.network

data class ChatSettingsRequest(
  val directMessagePolicy: String? = null,
  val allowedUserIds: List<String>? = null,
  val communityInvitePolicy: String? = null,
  val communityInviteUserIds: List<String>? = null,
  val callPolicy: String? = null
)
