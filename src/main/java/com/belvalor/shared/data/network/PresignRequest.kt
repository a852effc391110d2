/*
 * Asks for an upload by purpose, content type and file name, all required.
 */
package com.belvalor.shared.data.network

data class PresignRequest(val purpose: String, val contentType: String, val fileName: String)
