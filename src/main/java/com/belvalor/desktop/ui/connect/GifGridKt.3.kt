/*
 * Draws one row for an attachment waiting to be sent: a square tile, a text column and a close
 * button that hands control back through onRemove. The attachment's variant decides the label and
 * whether the tile shows a picture. The view model supplies the localized strings.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.chat.Attachment
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.AppIconButton

// Previews a pending attachment with its thumbnail or icon, its label and size,
// and a remove control.
@Composable
internal fun AttachmentPreview(
    attachment: Attachment,
    app: AppViewModel,
    onRemove: () -> Unit,
) {
    // A Media file becomes the thumbnail only when its mime type, looked up from the name, starts
    // with "image/". An unknown type (null) or a video gives null, so the tile falls back to the
    // file icon. Gif and Voice get fixed labels, and Voice picks among three language strings.
    val (name, thumb) = when (attachment) {
        is Attachment.Media -> attachment.file.name to attachment.file.takeIf { FileUploader.lookupMimeType(it.name)?.startsWith("image/") == true }
        is Attachment.AsFile -> attachment.file.name to null
        is Attachment.Gif -> "GIF" to null
        is Attachment.Voice -> app.pickByLanguage("Голосовое", "Voice", "Sprachnachricht") to null
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(54.dp).clip(AppAssets.cutMedium).background(AppColors.brandTeal), contentAlignment = Alignment.Center) {
            // The File is loaded asynchronously and cropped to fill the clipped 54dp tile, with no
            // content description.
            if (thumb != null) AsyncImage(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else PkIcon(AppIcons.file, 24.dp, AppColors.warningAmber)
        }
        // The weight of 1f gives the column all the width left over, which keeps the close button
        // at the right edge. The limit of one line stops a long name from making the row taller.
        Column(Modifier.weight(1f)) {
            AppText(name, style = AppTypography.labelLarge, maxLines = 1)
            // Only Media and AsFile show a size line, read from the file's current length
            // on disk.
            if (attachment is Attachment.Media) AppText(formatFileSize(attachment.file.length()), style = AppTypography.bodySmall, maxLines = 1)
            if (attachment is Attachment.AsFile) AppText(formatFileSize(attachment.file.length()), style = AppTypography.bodySmall, maxLines = 1)
        }
        // The localized text is the button's label, and onRemove is passed straight through as its
        // action.
        AppIconButton(AppIcons.close, app.pickByLanguage("Убрать", "Remove", "Entfernen"), onRemove, size = 28.dp)
    }
}
