/*
 * Bundles three required strings, token, language and appVersion, none of which has a default.
 */
package com.belvalor.shared.data.network

data class PushDeviceRequest(val token: String, val language: String, val appVersion: String)
