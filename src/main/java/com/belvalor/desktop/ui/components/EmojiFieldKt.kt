/*
 * Renders emoji images in a picker and inside text input. PickerEmoji shows the image for a picker
 * index, using cached frames at once and loading missing ones on a background dispatcher.
 * PkEmojiField wraps a BasicTextField and routes each edit through EmojiTokenizer.mergeEdit. After
 * each text layout it draws an emoji bitmap over the position of every token found in the text.
 * PkTextArea adapts the field to a plain String by holding its own TextFieldValue.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.chat.EmojiTokenizer
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun PickerEmoji(
    index: Int,
    modifier: Modifier
): Unit {
    // Reading the cache first lets an already-loaded emoji draw on the first frame, without
    // waiting for the producer coroutine.
    val initial = EmojiImageCache.getCachedFrames(index)
    val emoji = produceState(initialValue = initial, key1 = index) {
        // The producer restarts when index changes, and resetting to the new index's cached value
        // keeps the previous emoji's frames from showing.
        value = initial
        if (value == null) {
            // Decoding runs on Dispatchers.Default so composition is not blocked; assigning the
            // result recomposes with the loaded frames.
            value =
                withContext(Dispatchers.Default) { EmojiImageCache.loadFrames(index) }
        }
    }
    val resolvedEmoji = getPickerImage(emoji)
    // An animated emoji picks its frame from the shared EmojiClock time. Until frames exist, a
    // single bitmap from loadBitmap is used, and nothing is drawn if both are null.
    val frame =
        resolvedEmoji?.getFrame(EmojiClock.elapsedMillis)
            ?: EmojiImageCache.loadBitmap(index)
    if (frame != null) Image(frame, contentDescription = null, modifier = modifier)
}

@Composable
fun PkEmojiField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    minHeight: Dp = 72.dp,
    maxHeight: Dp = 240.dp,
    onSubmit: (() -> Unit)? = null,
    onKey: ((KeyEvent) -> Boolean)? = null,
    focusRequester: FocusRequester? = null,
    bordered: Boolean = true
): Unit {
    // onTextLayout writes this state and the overlay below reads it during composition, so each
    // new layout recomposes the emoji images.
    val layoutState = remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    val containerModifier = modifier
        .heightIn(min = minHeight, max = maxHeight)
        .clip(AppAssets.cutMedium)
    // When bordered is false, the field keeps only the height limits and clip, with no background
    // or border.
    val borderModifier = if (bordered)
        Modifier
            .background(AppColors.brandSky)
            .border(
                width = 1.dp,
                color = AppColors.whiteOverlay15,
                shape = AppAssets.cutMedium
            )
    else Modifier
    Box(
        modifier = containerModifier
            .then(borderModifier)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart
    ) {
        var fieldModifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onPreviewKeyEvent { keyEvent ->
                if (onKey?.invoke(keyEvent) == true) return@onPreviewKeyEvent true
                // Enter on key down without Shift submits and is consumed, so no newline is
                // inserted. Shift+Enter falls through to the field. Without onSubmit, every Enter
                // reaches the field.
                if (onSubmit != null &&
                    keyEvent.type == KeyEventType.KeyDown &&
                    !keyEvent.isShiftPressed &&
                    (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                ) {
                    onSubmit()
                    return@onPreviewKeyEvent true
                }
                false
            }
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(EmojiTokenizer.mergeEdit(value, it)) },
            modifier = fieldModifier,
            textStyle = AppTypography.bodyLarge,
            cursorBrush = SolidColor(AppColors.warningAmber),
            visualTransformation = EmojiSpacingTransformation,
            onTextLayout = { setLayoutResult(layoutState, it) },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder sits beneath the inner field in the same box and shows only
                    // while the text is empty.
                    if (value.text.isEmpty())
                        AppText(
                            placeholder,
                            AppTypography.bodyLarge,
                            color = AppColors.successGreen,
                            maxLines = 1
                        )
                    inner()
                }
            }
        )
        val displayText = value.text
        val tokens = remember(displayText) { EmojiTokenizer.findTokens(displayText) }
        val currentLayout = getLayoutResult(layoutState)
        if (tokens.isNotEmpty() && currentLayout != null) {
            // Token offsets refer to the raw text, but the layout holds transformed text. edits
            // totals the length beyond one character of each earlier token. Example: tokens at
            // 0..5 and 10..15 give layout offsets 0 and 6, since the first token adds 4 to edits.
            var edits = 0
            for (token in tokens) {
                val startIdx = token.start - edits
                val endIdx = token.end - edits
                edits += (endIdx - startIdx) - 1
                // The layout can come from a previous text, so offsets past its end are skipped
                // instead of being passed to getBoundingBox.
                if (startIdx >= currentLayout.layoutInput.text.length) continue
                val bounds = currentLayout.getBoundingBox(startIdx)
                val emojiBitmap = EmojiImageCache.getBitmap(token.index)
                // A token whose bitmap is not cached draws nothing.
                if (emojiBitmap != null) Image(
                    emojiBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                bounds.left.roundToInt(),
                                bounds.top.roundToInt()
                            )
                        }
                        .size(with(density) { kotlin.math.min(bounds.right - bounds.left, 20.sp.toPx()).toDp() })
                )
            }
        }
    }
}

@Composable
fun PkTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    minHeight: Dp = 72.dp,
    onSubmit: (() -> Unit)? = null
): Unit {
    // Holding a TextFieldValue keeps the cursor and selection across recompositions, which a bare
    // String cannot do.
    val state = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the parent's string differs from the held text, the held value is replaced with the
    // cursor at the end, and any selection is dropped.
    if (getFieldValue(state).text != value) setFieldValue(state, TextFieldValue(
        value,
        TextRange(value.length)
    ))
    PkEmojiField(
        value = getFieldValue(state),
        onValueChange = { updated ->
            setFieldValue(state, updated)
            if (updated.text != value) onValueChange(updated.text)
        },
        placeholder = placeholder,
        modifier = modifier,
        minHeight = minHeight,
        onSubmit = onSubmit
    )
}

private fun getPickerImage(state: State<EmojiImageCache.AnimatedEmoji?>): EmojiImageCache.AnimatedEmoji? = state.value

private fun getLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

/**
 * Called from onTextLayout, and each write notifies composition that reads layoutState.
 */
private fun setLayoutResult(state: MutableState<TextLayoutResult?>, value: TextLayoutResult?): Unit {
    state.value = value
}

private fun getFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue): Unit {
    state.value = value
}
