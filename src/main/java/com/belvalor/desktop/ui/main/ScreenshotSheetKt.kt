package com.belvalor.desktop.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.ScreenshotController
import com.belvalor.desktop.net.DefaultArtCache
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.DirectChatUser
import com.belvalor.shared.data.network.DirectConversation
import java.io.File
import com.belvalor.desktop.ui.components.AppAvatar
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextButton
import com.belvalor.desktop.ui.components.PkDialog

/**
 * Shows the current screenshot in a dialog with three actions; the dialog body switches between an
 * action row and a recipient picker, driven by one boolean state that is local to the composable.
 */
@Composable
fun ScreenshotSheet(controller: AppController) {
    val container = controller.container
    val screenshots = controller.screenshots
    // With no screenshot the composable returns before calling PkDialog, so nothing is drawn;
    // clearing the field is how every path closes the sheet.
    val screenshot = screenshots.screenshot ?: return
    // Keying remember on the screenshot file means a new screenshot recreates the state as false,
    // so the sheet always opens on the action row rather than a picker left open for the previous
    // file.
    val showUserPicker = remember(screenshot) { mutableStateOf(false) }

    // Dismissing the dialog only nulls the controller's screenshot, and that null makes the early
    // return above skip the dialog.
    PkDialog(onDismiss = { clearScreenshot(screenshots) }, width = 520.dp) {
        AppText(container.pickByLanguage("Скриншот", "Screenshot", "Screenshot"), AppTypography.headlineMedium)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(AppAssets.cutMedium)
                .background(AppColors.brandTeal),
            contentAlignment = Alignment.TopStart
        ) {
            // The File is passed straight to Coil as the model; ContentScale.Fit keeps the whole
            // image visible inside the 16:9 box, so a taller or wider image leaves teal bands
            // showing.
            AsyncImage(
                model = screenshot,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        // Only the file name is shown, clipped to a single line.
        AppText(screenshot.getName(), AppTypography.bodySmall, maxLines = 1)

        // False shows the three action buttons; true shows the recipient picker in their place.
        if (!isSheetOpen(showUserPicker)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val s = container.pickByLanguage("В пост", "To a post", "In einen Beitrag")
                // The three buttons share the row width equally through weight(1f); only this
                // first one uses the default primary role.
                AppButton(s, { attachScreenshot(screenshots, screenshot) }, Modifier.weight(1f))
                val s1 = container.pickByLanguage("В чат", "To a chat", "In einen Chat")
                AppButton(s1, { openSheet(showUserPicker) }, Modifier.weight(1f), DisplayRole.Secondary)
                val s2 = container.pickByLanguage("Папка", "Folder", "Ordner")
                AppButton(s2, { saveToFolder(screenshots) }, Modifier.weight(1f), DisplayRole.Secondary)
            }
        } else {
            // Recipient picker: the first eight conversations
            val targets: List<DirectConversation> = controller.chat.conversations.take(8)
            // With no conversations only this hint and the Back button appear, because the loop
            // below then draws no rows.
            if (targets.isEmpty()) {
                val s = container.pickByLanguage(
                    "Пока нет чатов. Открой нужный в «Общении» и вставь картинку туда.",
                    "No chats yet. Open one in Connect and paste the picture there.",
                    "Noch keine Chats. Öffne einen unter Connect und füge das Bild dort ein."
                )
                AppText(s, AppTypography.bodyMedium)
            }
            targets.forEach { target ->
                val partner = target.partner
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppAssets.cutMedium)
                        .background(AppColors.brandBlue)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The partner's avatar URI and id are both handed to DefaultArtCache to
                    // produce the URL the avatar loads.
                    val avatarUrl = DefaultArtCache.resolveUrl(partner.avatarUri, partner.avatarId)
                    AppAvatar(avatarUrl, partner.displayName, 30.dp)
                    // The user's own conversation is labelled as saved messages.
                    val label = if (partner.userId == controller.user.userId) {
                        container.pickByLanguage("Избранное", "Saved messages", "Gespeichert")
                    } else {
                        partner.displayName
                    }
                    AppText(label, AppTypography.bodyMedium, Modifier.weight(1f), AppColors.paleMint, maxLines = 1)
                    val sendL = container.pickByLanguage("Сюда", "Here", "Hierhin")
                    // Each row sends the same screenshot file, addressed by the partner's user id.
                    AppButton(sendL, { sendToChat(screenshots, screenshot, partner) }, height = 28.dp, compact = true)
                }
            }
            val backL = container.pickByLanguage("Назад", "Back", "Zurück")
            // Back only hides the picker; the screenshot stays set, so the dialog returns to the
            // action row.
            AppTextButton(backL, { closeSheet(showUserPicker) })
        }
    }
}

/**
 * Dismisses the sheet by clearing the current screenshot.
 */
private fun clearScreenshot(screenshots: ScreenshotController) {
    // Dismissal here works by nulling the field read at the top of ScreenshotSheet.
    screenshots.screenshot = null
}

/**
 * Hands the file to the controller's shareScreenshot, which backs the "To a post" button.
 */
private fun attachScreenshot(screenshots: ScreenshotController, screenshot: File) {
    screenshots.shareScreenshot(screenshot)
}

/**
 * Switches the dialog body to the recipient picker.
 */
private fun openSheet(showUserPicker: MutableState<Boolean>) {
    setSheetOpen(showUserPicker, true)
}

/**
 * Switches the dialog body back to the action row.
 */
private fun closeSheet(showUserPicker: MutableState<Boolean>) {
    setSheetOpen(showUserPicker, false)
}

/**
 * Takes no file; the controller's openSaveFolder is called without the current screenshot.
 */
private fun saveToFolder(screenshots: ScreenshotController) {
    screenshots.openSaveFolder()
}

/**
 * Only the user id of the chosen partner reaches the controller, not the conversation itself.
 */
private fun sendToChat(screenshots: ScreenshotController, screenshot: File, target: DirectChatUser) {
    screenshots.sendScreenshot(screenshot, target.userId)
}

/**
 * Reading the state's value inside the composable subscribes it, so changes made by setSheetOpen
 * cause recomposition.
 */
private fun isSheetOpen(showUserPicker: MutableState<Boolean>): Boolean = showUserPicker.value

private fun setSheetOpen(showUserPicker: MutableState<Boolean>, value: Boolean) {
    // Writing the Compose state here is what flips the dialog body between its two modes.
    showUserPicker.value = value
}
