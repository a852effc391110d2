/*
 * Shows a modal dialog where the user positions a square crop over a chosen image file for an
 * avatar. The file is decoded off the main thread into Compose state. Drags and wheel scrolls
 * replace the crop state through AvatarCropMath, and the canvas redraws the cropped square from
 * that state with a circular guide. Done reports the current crop through onDone, Cancel calls
 * onClose, and a failed decode reports null through onDone.
 */
package com.belvalor.desktop.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.domain.model.AvatarCrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog

@OptIn(ExperimentalComposeUiApi::class)
@Composable
public fun AvatarCropDialog(file: File, appController: AppController, onClose: () -> Unit, onDone: (AvatarCrop?) -> Unit) {
    val ui = appController.container
    // Keyed on file, so opening a different file resets the bitmap, the failure flag and the crop
    // to their initial values; the crop starts at AvatarCrop.Centered.
    val bitmap = remember(file) { mutableStateOf<ImageBitmap?>(null) }
    val loading = remember(file) { mutableStateOf(false) }
    val crop = remember(file) { mutableStateOf(AvatarCrop.Centered) }
    LaunchedEffect(file) {
        val result =
            withContext(Dispatchers.IO) {
                // runCatching turns any failure to open or decode the file into null, so no
                // exception escapes the effect.
                runCatching { file.inputStream().use { loadImageBitmap(it) } }.getOrNull()
            }
        if (result != null) {
            // Setting the bitmap recomposes the dialog, which shows the canvas and enables the
            // Done button.
            setBitmap(bitmap, result)
        } else {
            setLoading(loading, true)
        }
    }
    // A file that could not be decoded closes the dialog without a crop
    LaunchedEffect(getLoading(loading)) {
        // The effect restarts whenever the flag changes but acts only when it is true. The flag is
        // only ever set to true, so onDone(null) runs at most once per file.
        if (getLoading(loading)) {
            onDone(null)
        }
    }
    PkDialog(onClose, 420.dp) {
        // Each text in the dialog passes three language variants to pickByLanguage in the same
        // order.
        AppText(ui.pickByLanguage("\u0412\u044b\u0431\u0435\u0440\u0438, \u0447\u0442\u043e \u0431\u0443\u0434\u0435\u0442 \u043d\u0430 \u0430\u0432\u0430\u0442\u0430\u0440\u043a\u0435", "Choose what shows on the avatar", "W\u00e4hle den Bildausschnitt"), AppTypography.headlineMedium)
        val img = getBitmap(bitmap)
        // The box is a fixed 340 dp square clipped to its bounds, so the canvas is square as well,
        // and the background colour shows until a bitmap is loaded.
        Box(modifier = Modifier.size(340.dp).align(Alignment.CenterHorizontally).background(AppColors.brandTeal).clipToBounds(), contentAlignment = Alignment.TopStart) {
            if (img != null) {
                // Reading the crop inside onDraw makes every crop change redraw the canvas. The
                // computed source square is stretched over the whole canvas, with its side
                // truncated to whole pixels and held to at least 1, so a side of 0.6 draws a
                // 1-pixel source. The circle radius is half the smaller canvas dimension minus 1,
                // which keeps the 1.5-pixel stroke inside the clipped box.
                Canvas(
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(img) {
                            // pointerInput is keyed on img, so the gesture handler restarts with
                            // the new bitmap's width and height when the image changes.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // Each drag event reads the latest crop and passes it to moveCrop
                                // with the image size, the canvas width in pixels and the raw drag
                                // deltas, then stores the crop it returns.
                                setCrop(crop, AvatarCropMath.moveCrop(getCrop(crop), img.width, img.height, size.width.toFloat(), dragAmount.x, dragAmount.y))
                            }
                        }
                        // The mouse wheel zooms the crop
                        .onPointerEvent(PointerEventType.Scroll) { event ->
                            val change = event.changes.firstOrNull()
                            if (change != null) {
                                // Only the first pointer change and its vertical scroll delta
                                // reach zoomCrop; horizontal scrolling is ignored.
                                setCrop(crop, AvatarCropMath.zoomCrop(getCrop(crop), img.width, img.height, change.scrollDelta.y))
                            }
                        },
                    onDraw = {
                        val square = AvatarCropMath.computeSquare(getCrop(crop), img.width, img.height)
                        drawImage(
                            image = img,
                            srcOffset = IntOffset(square.left.toInt(), square.top.toInt()),
                            srcSize = IntSize(maxOf(square.side.toInt(), 1), maxOf(square.side.toInt(), 1)),
                            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                        )
                        drawCircle(
                            color = Color.White.copy(alpha = 0.7f),
                            radius = size.minDimension / 2 - 1f,
                            style = Stroke(1.5f),
                        )
                    },
                )
            }
        }
        AppText(ui.pickByLanguage("\u041f\u0435\u0440\u0435\u0442\u0430\u0449\u0438 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0443, \u043a\u043e\u043b\u0435\u0441\u043e \u043f\u0440\u0438\u0431\u043b\u0438\u0436\u0430\u0435\u0442", "Drag the picture, the wheel zooms", "Bild ziehen, das Mausrad zoomt"), AppTypography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Done stays disabled until the bitmap has loaded and sends the crop as it stands at
            // click time; Cancel calls only onClose, never onDone.
            AppButton(text = ui.pickByLanguage("\u0413\u043e\u0442\u043e\u0432\u043e", "Done", "Fertig"), onClick = { onDone(getCrop(crop)) }, enabled = img != null, height = 36.dp, fillWidth = true)
            AppButton(text = ui.pickByLanguage("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel", "Abbrechen"), onClick = onClose, role = DisplayRole.Secondary, height = 36.dp, fillWidth = true)
        }
    }
}

/**
 * These wrappers hold every read and write of the dialog's state in one place.
 */
private fun getBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

private fun setBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    state.value = value
}

private fun getLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * getCrop and setCrop are internal rather than private, so other code in the module can read and
 * replace a crop state the same way.
 */
internal fun getCrop(state: MutableState<AvatarCrop>): AvatarCrop {
    return state.value
}

internal fun setCrop(state: MutableState<AvatarCrop>, value: AvatarCrop) {
    state.value = value
}
