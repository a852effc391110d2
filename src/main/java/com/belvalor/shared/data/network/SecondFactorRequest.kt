/*
 * Pairs a challenge token with a code and a flag for trusting the device.
 */
package com.belvalor.shared.data.network

data class SecondFactorRequest(
  val challengeToken: String,
  val code: String,
  val trustDevice: Boolean,
)
