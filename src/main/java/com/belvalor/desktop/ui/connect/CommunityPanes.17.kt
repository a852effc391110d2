/*
 * Renders a community post composer and an empty-channel message for a lazy list, plus a check for
 * whether scrolling has come near the end of that list. postsColumn reads and writes draft text
 * and attached files through MutableState holders that the caller owns. Publishing sets refreshing
 * and then launches CreatePostLambda in the caller's coroutine scope, passing it those same
 * holders along with the API, chat view model and controller. While refreshing stays true the
 * Publish button is disabled, so a second submission waits until refreshing is set back to false.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.chat.CommunityChatViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.PkTextArea
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.feed.chooseFiles
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.PickleApi
import java.io.File
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Day-first date with a 24-hour clock and minute precision.
 */
private val dateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// True once the last visible item is within three items of the end of the list.
internal fun isNearEnd(state: LazyListState): Boolean {
    val last = state.layoutInfo.visibleItemsInfo.lastOrNull()
    // With 20 items this is true once index 17 is visible. With no visible items the fallback
    // index 0 is compared against totalItemsCount - 3, which gives 0 >= -3 for an empty list, so
    // it reports true.
    return (last?.index ?: 0) >= state.layoutInfo.totalItemsCount - 3
}

@Composable
internal fun postsColumn(
    appViewModel: AppViewModel,
    draftText: MutableState<String>,
    attachments: MutableState<List<File>>,
    runAction: CoroutineScope,
    api: PickleApi,
    communityChat: CommunityChatViewModel,
    controller: AppController,
    refreshing: MutableState<Boolean>,
    errorText: MutableState<List<Long>>,
    busy: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    postedFlag: MutableState<Boolean>,
    itemScope: LazyItemScope
) {
    val c = AppColors
    Column(
        Modifier.fillMaxWidth().clip(AppAssets.cutMedium).background(c.brandBlue).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PkTextArea(
            value = draftText.value,
            onValueChange = { draftText.value = it },
            placeholder = appViewModel.pickByLanguage(
                ru = "Пост от имени сообщества",
                en = "A post from the community",
                de = "Ein Beitrag der Community",
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Attached file names are listed on a single line, and maxLines cuts off long lists.
        if (attachments.value.isNotEmpty()) {
            AppText(attachments.value.joinToString(", ") { it.name }, AppTypography.bodySmall, maxLines = 1)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIconButton(
                AppIcons.image,
                appViewModel.pickByLanguage(ru = "Добавить картинку", en = "Add a picture", de = "Bild hinzufügen"),
                onClick = { attachments.value = (attachments.value + chooseFiles(true)).take(5) },
                size = 34.dp,
            )
            // The weighted spacer pushes the Publish button to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The button needs a non-blank draft or at least one attachment, and it is off while
            // refreshing is true. The click sets refreshing before the launch, so the button turns
            // off on the next recomposition.
            AppButton(
                text = appViewModel.pickByLanguage(ru = "Опубликовать", en = "Publish", de = "Veröffentlichen"),
                onClick = {
                refreshing.value = true
                runAction.launch { CreatePostLambda(api, communityChat, attachments, draftText, controller, errorText, busy, hasMore, appViewModel, postedFlag, refreshing).runSuspending(this) }
            }, enabled = !refreshing.value && (draftText.value.isNotBlank() || attachments.value.isNotEmpty()),
                height = 34.dp,
                role = DisplayRole.Primary,
            )
        }
    }
}

@Composable
internal fun emptyState(
    appViewModel: AppViewModel,
    itemScope: LazyItemScope
) {
    // Shown in place of posts, with the wording chosen through pickByLanguage.
    AppText(
        appViewModel.pickByLanguage(
            ru = "В канале пока нет постов",
            en = "No posts in the channel yet",
            de = "Noch keine Beiträge im Kanal",
        ),
        AppTypography.bodyMedium,
        Modifier.padding(12.dp),
    )
}

/**
 * Returning the Long as Any gives a boxed object.
 */
private fun boxLong(it: Long): Any = it
