/*
 * Carries a duration in milliseconds and a raw waveform list read from the JSON key "waveform";
 * waveform returns an empty list when that raw list is null.
 */
package com.belvalor.shared.data.network

import com.google.gson.annotations.SerializedName

data class VoiceInfo(
    val durationMs: Int = 0,
    @SerializedName("waveform") val rawWaveform: List<Int>? = null
) {
    val waveform: List<Int> get() = rawWaveform ?: emptyList()
}
