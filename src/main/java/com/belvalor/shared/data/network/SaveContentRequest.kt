/*
 * Carries a content item's text fields, an optional cover media id and a list of screenshot media
 * ids.
 */
package com.belvalor.shared.data.network

data class SaveContentRequest(
  val kind: String,
  val title: String,
  val category: String,
  val version: String,
  val description: String,
  val url: String,
  val coverMediaId: String?,
  val screenshotMediaIds: List<String>,
)
