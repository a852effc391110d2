/*
 * Holds one required flag, forEveryone, which has no default, so every caller must set it.
 */
package com.belvalor.shared.data.network

data class ClearDirectChatRequest(
  val forEveryone: Boolean
)
