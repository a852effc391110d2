/*
 * Draws one square thumbnail tile for a file picked for upload, inside a lazy list item. The
 * caller gives drawItem an index into files, and the tile's look depends on the MIME type that
 * FileUploader works out from the file name. Each tile has a remove button whose action is built
 * from the file and the shared selectedFiles state.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.net.FileUploader
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import java.io.File
import com.belvalor.desktop.ui.components.AppIconButton

class FileItemContent(
    private val files: List<File>,
    private val viewModel: AppViewModel,
    private val selectedFiles: MutableState<List<File>>
) {
    @Composable
    fun drawItem(scope: LazyItemScope, index: Int) {
        // The index must lie within files, or this throws IndexOutOfBoundsException.
        val file = files[index]
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandTeal),
            contentAlignment = Alignment.Center
        ) {

            // The result can be null; a null or non-video type falls through to the image branch.
            val mime = FileUploader.lookupMimeType(file.name)

            // Comparing with true makes a null MIME type count as not video, so only a known video
            // type gets the play icon.
            if (mime?.startsWith("video/") == true) {

                PkIcon(
                    AppIcons.play,
                    size = 24.dp,
                    tint = AppColors.successGreen,
                    filled = true
                )

            } else {

                // The File itself is the image model, and Crop fills the 84dp square by trimming
                // overflow rather than leaving bars.
                AsyncImage(
                    model = file,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // The overlay sits in the tile's top-right corner on a translucent black backing, so
            // the white icon stays visible over light images.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .background(Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.TopStart
            ) {

                // The label is picked from three language variants by the view model. Keying
                // remember on file rebuilds the action only when a different file shows in this
                // slot.
                AppIconButton(
                    AppIcons.close,
                    viewModel.pickByLanguage("Убрать", "Remove", "Entfernen"),
                    remember(file) { RemoveFileAction(file, selectedFiles) },
                    size = 22.dp,
                    tint = Color.White
                )
            }
        }
    }
}
