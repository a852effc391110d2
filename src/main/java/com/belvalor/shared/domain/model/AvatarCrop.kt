package com.belvalor.shared.domain.model

/**
 * Avatar crop in normalised image coordinates (0..1 of the image the user picked).
 * Square crop of side [size], centred at ([x], [y]). (0.5, 0.5, 1.0) is the whole image.
 */
data class AvatarCrop(val x: Float, val y: Float, val size: Float) {
    /** "No crop" = the full image. */
    val isUntouched: Boolean
        get() = size >= 0.999f && kotlin.math.abs(x - 0.5f) < 0.005f && kotlin.math.abs(y - 0.5f) < 0.005f

    /**
     * Centered is exactly what isUntouched accepts; the tolerances (size 0.999, centre ±0.005)
     * also treat a crop dragged back near full-frame as untouched.
     */
    companion object {
        val Centered = AvatarCrop(x = 0.5f, y = 0.5f, size = 1f)
    }
}
