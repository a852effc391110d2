/*
 * Renders one community event as a card. The outer column is clipped to a shared shape and filled
 * with the brand colour. Inside it, an optional cover image sits above a padded column of text and
 * a bottom action row. Every user-facing label goes through `pickByLanguage`, which gets Russian,
 * English and German variants in that order. The caller's `past` and `canManage` flags decide
 * which controls appear. Clicks only call the supplied callbacks, so any state change happens in
 * the caller.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.net.MediaUrlResolver
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppIconButton
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.feed.RichTextView
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.CommunityEvent
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Formats as day.month.four-digit year, then 24-hour hours:minutes. `DateTimeFormatter` is
 * immutable and thread-safe, so a single top-level instance can be reused across recompositions.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Card for one community event: optional cover image, title, start time, description,
// place and the going / delete actions.
@Composable
internal fun EventCard(
    event: CommunityEvent,
    main: AppController,
    canManage: Boolean,
    past: Boolean,
    onGoing: () -> Unit,
    onDelete: () -> Unit
) {
    // `vm` is used here only to pick localized strings.
    val vm = main.container
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppAssets.cutLarge).background(AppColors.brandBlue)
    ) {
        // If the resolver returns null, the image slot is omitted entirely and the card begins
        // with the padded text. Otherwise the image is cropped to fill a fixed 130dp-high strip.
        MediaUrlResolver.resolveMediaUrl(event.coverUri)?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(130.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            AppText(
                text = event.title,
                style = AppTypography.bodyLarge.copy(fontWeight = FontWeight.Bold),
            )
            AppText(
                text = formatTimestamp(event.startsAt),
                style = AppTypography.bodySmall,
                color = AppColors.lightYellow
            )
            // An empty or whitespace-only description is skipped, so `spacedBy` adds no gap for an
            // empty block.
            if (event.description.isNotBlank()) {
                RichTextView(
                    text = event.description,
                    main = main,
                    style = AppTypography.bodyMedium.copy(color = AppColors.successGreen)
                )
            }
            // The place line is hidden if the place is null, its title is null, or the title is
            // blank.
            event.place?.title?.let {
                if (it.isNotBlank()) AppText(text = it, style = AppTypography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // `weight(1f)` gives this label all the leftover row width, which pushes the
                // action buttons to the right edge.
                AppText(
                    text = vm.pickByLanguage("Идут: ${event.goingCount}", "Going: ${event.goingCount}", "Dabei: ${event.goingCount}"),
                    style = AppTypography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // Past events get no going toggle. For upcoming ones, the label and role mirror
                // `event.going`: attending shows a secondary "Not going" button, otherwise a
                // primary "Going" one.
                if (!past) {
                    AppButton(
                        text = if (event.going) vm.pickByLanguage("Не пойду", "Not going", "Nicht dabei") else vm.pickByLanguage("Пойду", "Going", "Dabei"),
                        onClick = onGoing,
                        role = if (event.going) DisplayRole.Secondary else DisplayRole.Primary,
                        height = 30.dp,
                        compact = true,
                    )
                }
                // Delete shows only for managers, and tapping it calls `onDelete` directly without
                // any confirmation step here.
                if (canManage) {
                    AppIconButton(
                        icon = AppIcons.trash,
                        contentDescription = vm.pickByLanguage("Удалить", "Delete", "Löschen"),
                        onClick = onDelete,
                        size = 30.dp,
                        tint = AppColors.lightRed,
                    )
                }
            }
        }
    }
}
