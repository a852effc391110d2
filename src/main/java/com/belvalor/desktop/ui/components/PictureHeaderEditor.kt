package com.belvalor.desktop.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Bandeau photo de couverture avec avatar à cheval. Un clic sur la couverture ou sur l'avatar
 * appelle respectivement [onCover] ou [onAvatar], sauf pendant [busy].
 *
 * La couverture s'affiche en priorité depuis [coverFile] (média local), sinon depuis [coverUrl].
 * Tant que l'image distante n'est pas chargée, un spinner s'affiche dans le cadre.
 * L'avatar est dessiné par le slot [avatar], qui reçoit sa taille.
 */
@Composable
fun PictureHeaderEditor(
    coverUrl: String?,
    avatar: @Composable (size: Dp) -> Unit,
    coverLabel: String,
    avatarLabel: String,
    onCover: () -> Unit,
    onAvatar: () -> Unit,
    modifier: Modifier = Modifier,
    coverFile: File? = null,
    busy: Boolean = false,
    coverUpload: PictureUpload? = null,
    avatarUpload: PictureUpload? = null,
    texts: UploadTexts = UploadTexts(),
) {
    val avatarSize = 84.dp
    // Sans URL il n'y a rien à charger : la couverture est considérée comme prête.
    var coverLoaded by remember(coverUrl) { mutableStateOf(coverUrl == null) }
    // These sources are paired with indication = null, so clicks give no ripple over the pictures.
    // They are remembered so the same source survives recomposition.
    val coverSource = remember { MutableInteractionSource() }
    val avatarSource = remember { MutableInteractionSource() }

    // The outer height is 130 dp for the cover plus half the avatar (42 dp), 172 dp in all. The
    // avatar is aligned to the bottom, so it spans 88–172 dp and its top 42 dp overlaps the
    // cover's lower edge.
    Box(modifier = modifier.fillMaxWidth().height(130.dp + avatarSize / 2)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .clip(AppAssets.cutLarge)
                .background(AppColors.brandTeal)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = coverSource, indication = null, enabled = !busy, onClick = onCover),
        ) {
            // A local file wins over coverUrl even when both are set. This lets a freshly picked
            // picture show before any remote URL exists.
            if (coverFile != null) {
                LocalPicture(file = coverFile, modifier = Modifier.fillMaxSize())
            } else if (coverUrl != null) {
                // The callback is the only thing that sets coverLoaded to true. Because the state
                // is keyed on coverUrl, a new URL brings the spinner back until that image loads.
                AnimatedImage(
                    coverUrl,
                    Modifier.fillMaxSize(),
                    animate = true,
                ) { coverLoaded = true }
            }
            ChangeChip(icon = AppIcons.image, label = coverLabel, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
            // The upload overlay takes precedence over the loading spinner. The spinner shows only
            // when no local file is displayed and the remote cover has not yet reported a
            // successful load.
            when {
                coverUpload != null -> UploadOverlay(upload = coverUpload, texts = texts, modifier = Modifier.matchParentSize(), compact = false)
                coverFile == null && !coverLoaded -> Box(
                    modifier = Modifier.matchParentSize(),
                    contentAlignment = Alignment.Center,
                ) { PkSpinner(size = 26.dp) }
            }
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp)
                .size(avatarSize)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(interactionSource = avatarSource, indication = null, enabled = !busy, onClick = onAvatar),
        ) {
            avatar(avatarSize)
            // Declared after the avatar slot, so the veil covers the avatar.
            if (avatarUpload != null) {
                UploadOverlay(
                    upload = avatarUpload,
                    texts = texts,
                    modifier = Modifier.matchParentSize().clip(AppAssets.cutLarge),
                    compact = true,
                )
            }
            // This badge is declared after the overlay so it draws on top and stays visible during
            // an upload.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(26.dp)
                    .clip(AppAssets.cutMedium)
                    .background(AppColors.warningAmber)
                    .border(2.dp, AppColors.brandNavy, AppAssets.cutMedium),
                contentAlignment = Alignment.Center,
            ) { PkIcon(AppIcons.edit, 13.dp, AppColors.brandNavy) }
        }
        // Libellé de l'avatar, placé à sa droite et aligné en bas.
        AppText(
            avatarLabel,
            AppTypography.bodySmall,
            Modifier.align(Alignment.BottomStart).padding(start = 110.dp, bottom = 8.dp),
            maxLines = 1,
        )
    }
}

/**
 * Pastille « Changer » d'un bandeau photo. Fond noir translucide et texte blanc : c'est un
 * calque posé sur l'image, ses couleurs ne suivent donc pas le thème.
 */
@Composable
private fun ChangeChip(icon: IconPaths, label: String, modifier: Modifier) {
    Row(
        modifier = modifier
            .clip(AppAssets.cutMedium)
            .background(Color.Black.copy(alpha = 0.55f))
            .border(1.dp, Color.White.copy(alpha = 0.15f), AppAssets.cutMedium)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PkIcon(icon, 14.dp, Color.White)
        AppText(label, AppTypography.bodySmall.copy(color = Color.White), maxLines = 1)
    }
}

/**
 * Affiche un média local déjà sur disque. Les images passent par Coil ; pour les vidéos, une
 * image est décodée en arrière-plan. Tant qu'elle n'est pas disponible, un Box vide occupe la place.
 */
@Composable
fun LocalPicture(file: File, modifier: Modifier = Modifier) {
    // Video detection relies on the file name alone, not on the file's contents.
    if (!MediaTypes.isVideo(file.name)) {
        AsyncImage(model = file, modifier = modifier, contentDescription = null, contentScale = ContentScale.Crop)
        return
    }
    // Keyed on file, so decoding restarts when the file changes. The value stays null until
    // loadThumbnail returns, and a null result leaves the empty Box in place.
    val bitmap by produceState<ImageBitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { loadThumbnail(file) }
    }
    bitmap?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) } ?: Box(modifier)
}

/**
 * Voile posé sur une vignette le temps de l'upload. [compact] réduit le contenu pour l'avatar.
 * Affiche selon l'état : l'échec, l'envoi terminé, la progression (0 → 100 %), sinon un spinner
 * de finalisation.
 */
@Composable
private fun UploadOverlay(upload: PictureUpload, texts: UploadTexts, modifier: Modifier, compact: Boolean) {
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = if (upload.done) 0.35f else 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order sets priority. failed is checked before done, so an upload flagged both
            // ways shows as failed. The spinner appears only when nothing else applies, including
            // when progress is null.
            when {
                upload.failed -> {
                    PkIcon(AppIcons.close, if (compact) 18.dp else 22.dp, AppColors.lightRed)
                    if (!compact) AppText(texts.failed, AppTypography.bodySmall.copy(color = AppColors.lightRed), maxLines = 1)
                }
                upload.done -> {
                    PkIcon(AppIcons.check, if (compact) 20.dp else 24.dp, AppColors.warningAmber)
                    if (!compact) AppText(texts.done, AppTypography.bodySmall.copy(color = AppColors.warningAmber), maxLines = 1)
                }
                upload.progress != null -> {
                    // Progress is clamped before scaling. For example, 0.456 gives 45 (toInt
                    // truncates), and an out-of-range 1.2 shows as 100.
                    val pct = (upload.progress.coerceIn(0f, 1f) * 100).toInt()
                    AppText("${if (compact) "$pct%" else "${texts.sending} $pct%"}", AppTypography.bodySmall.copy(color = Color.White), maxLines = 1)
                    Box(
                        modifier = Modifier
                            .width(if (compact) 56.dp else 180.dp)
                            .height(4.dp)
                            .clip(AppAssets.cutMedium)
                            .background(Color.White.copy(alpha = 0.20f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(upload.progress.coerceIn(0f, 1f))
                                .background(AppColors.warningAmber)
                        )
                    }
                }
                else -> {
                    PkSpinner(size = if (compact) 20.dp else 24.dp)
                    if (!compact) AppText(texts.finishing, AppTypography.bodySmall.copy(color = Color.White), maxLines = 1)
                }
            }
        }
    }
}

/**
 * Anneau de chargement tournant : un arc de [color] sur une trame de la même couleur à 20 %.
 */
@Composable
fun PkSpinner(size: Dp, color: Color = AppColors.warningAmber) {
    val transition = rememberInfiniteTransition(label = "spin")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "angle",
    )
    Canvas(Modifier.size(size)) {
        // The stroke width is one ninth of the diameter. A 26 dp spinner gets a stroke of about
        // 2.9 dp.
        val stroke = size.toPx() / 9f
        drawArc(color.copy(alpha = 0.20f), 0f, 360f, false, style = Stroke(width = stroke))
        // The 100° arc starts at the animated angle, so it makes one full turn every 900 ms at
        // constant speed.
        drawArc(color, angle, 100f, false, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}
