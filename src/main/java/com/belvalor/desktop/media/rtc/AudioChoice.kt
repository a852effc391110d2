/*
 * Bundles optional input and output names with a noise setting defaulting to "normal".
 */
package com.belvalor.desktop.media.rtc

data class AudioChoice(val input: String? = null, val output: String? = null, val noise: String = "normal")
