/*
 * Holds one rendered overlay image as its pixel size plus its raw pixel bytes.
 */
package com.belvalor.desktop.media

internal class AlertFrame(val width: Int, val height: Int, val bytes: ByteArray)
