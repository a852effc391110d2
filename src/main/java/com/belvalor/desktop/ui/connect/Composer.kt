/*
 * Provides file-picking, clipboard pasting and a blocked-chat banner for the chat composer.
 * chooseFile opens the native dialog for a single file, with localized title and filter label.
 * pasteFile reads the system clipboard and returns either a copied file or a clipboard image saved
 * as a temporary PNG. BlockedNotice shows a lock icon with text and, for direct chats blocked by
 * the current user, a button that runs UnblockUserAction.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.chat.ChatViewModel
import com.belvalor.desktop.app.chat.DirectChatViewModel
import com.belvalor.desktop.core.localized
import com.belvalor.desktop.core.NativeFileDialog
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkIcon
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton

/**
 * All entries of criteria share one filter, and selection is single, so the result is the first
 * chosen file or null when the dialog returns nothing.
 */
internal fun chooseFile(criteria: List<String>): File? {
    return NativeFileDialog.pickFiles(localized("Выбор файла", "Choose a file", "Datei wählen"), listOf(NativeFileDialog.Filter(localized("Подходящие файлы", "Supported files", "Unterstützte Dateien"), criteria)), multiSelection = false).firstOrNull()
}

// Returns the first file on the clipboard, or saves a clipboard image to a temporary PNG.
internal fun pasteFile(): File? = runCatching {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    // A file list is checked before an image, so a clipboard offering both yields the file;
    // runCatching turns any clipboard or I/O exception into null.
    when {
        clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) ->
            (clipboard.getData(DataFlavor.javaFileListFlavor) as List<*>).firstOrNull() as File?
        clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
            val image = clipboard.getData(DataFlavor.imageFlavor) as Image
            // The AWT Image is not necessarily a BufferedImage, so it is drawn onto a new ARGB
            // buffer that ImageIO can encode.
            val buffered = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)
            val graphics = buffered.createGraphics()
            graphics.drawImage(image, 0, 0, null)
            graphics.dispose()
            // The temporary file is removed when the JVM exits, so its path stays usable for the
            // rest of the session.
            File.createTempFile("pickle-paste-", ".png").also { file ->
                file.deleteOnExit()
                ImageIO.write(buffered, "png", file)
            }
        }
        else -> null
    }
}.getOrNull()

@Composable
internal fun BlockedNotice(text: String, thread: ChatViewModel, main: AppController) {
    val app = main.container
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.brandBlue).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PkIcon(AppIcons.lock, 16.dp, AppColors.successGreen)
            AppText(text, AppTypography.bodyMedium)
        }
        // Only a direct chat whose messagePolicy equals "blocked_by_me" gets the unblock button;
        // every other case shows the notice text alone.
        if (thread is DirectChatViewModel && thread.messagePolicy == "blocked_by_me") {
            // rememberCoroutineScope ties the launched action to this composable, so leaving
            // composition cancels it; the coroutine's own scope is passed to runSuspend.
            AppButton(app.pickByLanguage("Разблокировать", "Unblock", "Entsperren"), { scope.launch { UnblockUserAction(app.apiClient.api, thread, main.chat, main, app).runSuspend(this) } })
        }
    }
}
