/*
 * Wraps BasicText with the app's colour fallback and an ellipsis overflow by default. It also
 * provides two small compositions built on it: a one-line section heading and a row that places a
 * label at the left edge and a value at the right.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

@Composable
fun AppText(
    text: String,
    style: TextStyle = AppTypography.bodyMedium,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    // The colour is resolved in three steps: an explicit color first, then the style's own colour,
    // then pale mint. For example, AppText("x", color = Color.Unspecified) with a style that
    // carries a colour keeps that style colour.
    BasicText(
        text = text,
        modifier = modifier,
        // A style without a colour (titleLarge) takes the screens' text colour on their dark surfaces.
        style = style.copy(color = color.takeOrElse { style.color.takeOrElse { AppColors.paleMint } }),
        overflow = overflow,
        maxLines = maxLines,
    )
}

/**
 * Passes no colour, so the heading takes the labelSmall colour or pale mint, cut to one line with
 * an ellipsis.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    AppText(text, AppTypography.labelSmall, modifier, maxLines = 1)

@Composable
fun StatLine(label: String, value: String, modifier: Modifier = Modifier) {
    // SpaceBetween pins the label to the left edge and the value to the right. Neither text sets
    // maxLines, so long strings wrap rather than truncate.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        AppText(label, AppTypography.bodyMedium, color = AppColors.successGreen)
        AppText(value, AppTypography.labelLarge, color = AppColors.paleMint)
    }
}
