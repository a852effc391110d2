/*
 * Selects what a recording captures: the whole screen or one window.
 */
package com.belvalor.desktop.app.recording

enum class CaptureTarget { Screen, Window }
