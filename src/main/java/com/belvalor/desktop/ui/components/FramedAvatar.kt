/*
 * Draws an avatar inside a frame image when NeonPalette has a frame URL for frameId, and otherwise
 * as AppAvatar with or without a colored backdrop. In the framed case, a teal disc is shrunk and
 * shifted by AvatarFrameGeometry fractions. It holds the name's first letter and an optional
 * PkPicture. The frame image is drawn after the disc so it sits on top. LARGE_SIZE_THRESHOLD
 * decides both animated frame rendering and video playback.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.ui.components.AvatarFrameGeometry

/**
 * Circular avatar (letter + optional photo) composited UNDER a transparent
 * frame PNG — the frame artwork's hole sits over the avatar. Falls back to the
 * procedural roulette ring (or a plain avatar) when no art exists for the palette id.
 */
@Composable
fun FramedAvatar(
    url: String?,
    name: String,
    frameId: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val frameUrl = NeonPalette.avatarFrameUrl(frameId)
    if (frameUrl == null) {
        val roulette = NeonPalette.colorFor(frameId)
        // Blank ids and "pickle_neon" get no ring even when roulette has a color, so they fall
        // through to the plain avatar.
        val ring = if (frameId == "pickle_neon" || frameId.isBlank()) null else roulette
        if (ring != null) {
            // Flat fallback: a colored disc + tinted border.
            Box(
                modifier = modifier
                    .size(size)
                    .clip(AppAssets.cutLarge)
                    .background(ring)
                    .border(2.dp, ring, AppAssets.cutLarge),
                contentAlignment = Alignment.Center,
            ) {
                // Subtracting 4.dp leaves the 2.dp border visible on each side of the centered
                // avatar.
                AppAvatar(url, name, size - 4.dp)
            }
        } else {
            AppAvatar(url, name, size, modifier)
        }
        // Returning here keeps the framed layout below from also being emitted.
        return
    }

    // With size 80.dp and a fraction of 0.7, the disc is 56.dp.
    val avatarSize = size * AvatarFrameGeometry.avatarFraction(frameId)
    val yPush = size * AvatarFrameGeometry.verticalOffsetFraction(frameId)
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // Avatar disc. Background first so it stays visible when IMAGE fails.
        Box(
            modifier = Modifier
                .offset(y = yPush)
                .size(avatarSize)
                .clip(CircleShape)
                .background(AppColors.brandTeal),
            contentAlignment = Alignment.Center,
        ) {
            // Emitted before the picture so a loaded image covers it. For example, "  @sam"
            // becomes "S". A 56.dp disc gets 23.52sp text.
            AppText(
                text = name.trim().removePrefix("@").take(1).uppercase(),
                style = AppTypography.headlineLarge.copy(
                    fontSize = (avatarSize.value * 0.42f).sp,
                    lineHeight = (avatarSize.value * 0.5f).sp,
                ),
                color = AppColors.warningAmber,
            )
            if (!url.isNullOrBlank()) {
                PkPicture(
                    url = url,
                    modifier = Modifier.fillMaxSize(),
                    playVideo = size >= LARGE_SIZE_THRESHOLD,
                )
            }
        }
        // Frame artwork — transparent hole lets the avatar show through.
        if (size >= LARGE_SIZE_THRESHOLD) {
            AnimatedImage(frameUrl, modifier = Modifier.fillMaxSize())
        } else {
            AsyncImage(
                model = frameUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

private val LARGE_SIZE_THRESHOLD = 64.dp
