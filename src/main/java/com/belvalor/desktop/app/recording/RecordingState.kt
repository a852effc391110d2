/*
 * Names the four phases a recording can be in, including a separate paused phase.
 */
package com.belvalor.desktop.app.recording

enum class RecordingState { Idle, Starting, Recording, Paused }
