package com.belvalor.desktop.media

import java.io.File

/**
 * Represents a recorded voice note.
 *
 * @property file recorded audio file
 * @property durationMs duration in milliseconds
 * @property waveform amplitudes for visualisation
 */
data class VoiceRecording(
    val file: File,
    val durationMs: Int,
    val waveform: List<Int>,
)
