/*
 * Draws a circular avatar: a teal disc showing the first letter of the name, with the image from
 * the URL drawn over it when a URL is given. The image comes after the letter in the same Box, so
 * it covers the letter once it draws, and the letter shows wherever the image draws nothing, such
 * as before it loads.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

@Composable
fun AppAvatar(
    url: String?,
    name: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier.size(size).clip(CircleShape).background(AppColors.brandTeal),
        contentAlignment = Alignment.Center,
    ) {
        // The name is trimmed before taking the first character, so "  ann" shows "A". A blank
        // name gives an empty string, and only the teal disc shows.
        AppText(name.trim().take(1).uppercase(), AppTypography.labelLarge, color = AppColors.paleMint, maxLines = 1)
        // A null, empty or whitespace-only URL skips AsyncImage entirely, which leaves the initial
        // as the whole avatar.
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
