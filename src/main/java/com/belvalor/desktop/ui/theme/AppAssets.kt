/*
 * Loads bundled fonts and images from the classpath and builds the shared font families,
 * cut-corner shapes and pixel-font text styles. Both font families are built when the object is
 * first used, and each weight goes through loadFont and then loadResource. A missing resource
 * throws. buildTextStyle and createTextStyle both give Medium-weight pixel text with ligatures
 * off, and AppTypography uses them.
 */
package com.belvalor.desktop.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.Image

object AppAssets {
    val sansFamily: FontFamily = FontFamily(
        loadFont("Onest-400", FontWeight.Normal),
        loadFont("Onest-500", FontWeight.Medium),
        loadFont("Onest-600", FontWeight.SemiBold),
        loadFont("Onest-700", FontWeight.Bold)
    )

    val pixelFamily: FontFamily = FontFamily(
        loadFont("PixelifySans-400", FontWeight.Normal),
        loadFont("PixelifySans-500", FontWeight.Medium),
        loadFont("PixelifySans-600", FontWeight.SemiBold),
        loadFont("PixelifySans-700", FontWeight.Bold)
    )

    /**
     * Shared cut sizes for CutCornerShape, from the smallest at 4.dp to the largest at 10.dp.
     */
    val cutSmall: CutCornerShape = CutCornerShape(4.dp)
    val cutMedium: CutCornerShape = CutCornerShape(6.dp)
    val cutLarge: CutCornerShape = CutCornerShape(8.dp)
    val cutXLarge: CutCornerShape = CutCornerShape(10.dp)

    private fun loadResource(path: String): ByteArray {
        // Paths are resolved from the classpath root through the class loader, so they carry no
        // leading slash, for example "fonts/Onest-400.ttf".
        val stream = AppColors::class.java.classLoader.getResourceAsStream(path)
            ?: error("Missing resource: $path")
        // use closes the stream after the bytes are read, even when reading fails.
        return stream.use { it.readBytes() }
    }

    /**
     * name is relative to the art folder. The encoded bytes are decoded into a Skia image and then
     * turned into a Compose bitmap.
     */
    fun loadImage(name: String) = Image.makeFromEncoded(loadResource("art/$name")).toComposeImageBitmap()

    private fun loadFont(fileName: String, weight: FontWeight): Font {
        val bytes = loadResource("fonts/$fileName.ttf")
        // The file name also serves as the font's identity, and the style is always Normal.
        return Font(fileName, bytes, weight, FontStyle.Normal)
    }

    // Pixel font style with ligatures disabled.
    internal fun buildTextStyle(
        fontSize: Int,
        lineHeight: Int,
        color: Color = Color.Unspecified
    ): androidx.compose.ui.text.TextStyle = androidx.compose.ui.text.TextStyle(
        color = color,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = pixelFamily,
        fontFeatureSettings = "liga 0, clig 0",
        lineHeight = lineHeight.sp
    )

    /**
     * Unlike buildTextStyle, color is required here, so callers cannot leave it unspecified by
     * omission.
     */
    fun createTextStyle(
        fontSize: Int,
        lineHeight: Int,
        color: Color
    ): androidx.compose.ui.text.TextStyle = buildTextStyle(
        fontSize = fontSize,
        lineHeight = lineHeight,
        color = color
    )
}
