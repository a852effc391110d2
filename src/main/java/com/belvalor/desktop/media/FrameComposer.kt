/*
 * Builds paint steps from a window list and renders a frame from them. buildSteps marks each
 * window's area as either copied or masked. composeFrame fills the scratch frame with a repeating
 * four-byte pattern, then applies the steps in order, so later steps overwrite earlier ones.
 */
package com.belvalor.desktop.media

import java.awt.Rectangle
import java.nio.ByteBuffer
import org.bytedeco.javacv.Frame

object FrameComposer {
    private val trayClasses = setOf(
        "Shell_TrayWnd",
        "Shell_SecondaryTrayWnd",
        "Progman",
        "WorkerW",
    )

    private val maskPattern = byteArrayOf(0x12, 0x0B, 0x09, 0xFF.toByte())

    /**
     * The input order is reversed, so the first layer becomes the last step and is painted on top.
     * Example: layers A own, B foreign, C own, D foreign give D skipped, then C copy, B mask, A
     * copy.
     */
    fun buildSteps(layers: List<Layer>, ownHwnds: Set<Long>, ownPids: Set<Int>): List<Step> {
        val steps = ArrayList<Step>()

        for (layer in layers.asReversed()) {
            if (layer.area.isEmpty) continue

            // A window counts as own if its handle is listed, or if its process is nonzero and
            // listed and its class is not one of the shell classes above.
            val ownWindow = layer.handle in ownHwnds ||
                (layer.process != 0 && layer.process in ownPids && layer.className !in trayClasses)

            // Foreign windows below the lowest own window need no masking
            if (!ownWindow && steps.isEmpty()) continue

            steps.add(Step(layer.area, copy = ownWindow))
        }
        return steps
    }

    fun composeFrame(
        source: Frame,
        originX: Int,
        originY: Int,
        scratch: Frame,
        steps: List<Step>,
    ) {
        val input = source.image[0] as ByteBuffer
        val output = scratch.image[0] as ByteBuffer
        val srcStride = source.imageStride
        val dstStride = scratch.imageStride
        val width = minOf(scratch.imageWidth, source.imageWidth)
        val height = minOf(scratch.imageHeight, source.imageHeight)

        // This is one row of the pattern; any bytes past the last whole repetition stay zero.
        val mask = ByteArray(dstStride)
        val period = maskPattern.size
        for (i in 0 until dstStride / period) {
            maskPattern.copyInto(mask, i * period, 0, period)
        }

        for (row in 0 until scratch.imageHeight) {
            output.position(row * dstStride)
            output.put(mask, 0, dstStride)
        }

        val scanline = ByteArray(width * 4)

        for (step in steps) {
            // Step areas are shifted by the origin and clipped to both frames. Example: origin
            // (100,50) and area (80,40,300,200) give x 0..280, y 0..190 and a span of 1120 bytes.
            val x0 = maxOf(0, step.area.x - originX)
            val y0 = maxOf(0, step.area.y - originY)
            val x1 = minOf(width, step.area.x - originX + step.area.width)
            val y1 = minOf(height, step.area.y - originY + step.area.height)
            if (x1 <= x0 || y1 <= y0) continue
            val span = (x1 - x0) * 4

            for (y in y0 until y1) {
                output.position(y * dstStride + x0 * 4)
                if (step.copy) {
                    input.position(y * srcStride + x0 * 4)
                    input.get(scanline, 0, span)
                    output.put(scanline, 0, span)
                } else {
                    output.put(mask, 0, span)
                }
            }
        }

        // Both positions are reset so callers read the buffers from the start.
        input.position(0)
        output.position(0)
    }

    data class Layer(
        val handle: Long,
        val process: Int,
        val className: String,
        val area: Rectangle,
    )

    data class Step(
        val area: Rectangle,
        val copy: Boolean,
    )
}
