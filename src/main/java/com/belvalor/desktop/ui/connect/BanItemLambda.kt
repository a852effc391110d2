/*
 * Renders one row of a lazy list of voice bans: the user's name, the channel the ban covers and
 * when it ends, plus a compact button that lifts the ban. The index passed in by the lazy list
 * picks the element of list. The button's click handler is a BanAction built from the
 * constructor's scope, controller, duration and state.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.call.VoiceCallController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.VoiceBanDto

import kotlinx.coroutines.CoroutineScope

internal class BanItemLambda(
  private val list: List<VoiceBanDto>,
  private val app: AppViewModel,
  private val coroutineScope: CoroutineScope,
  private val controller: VoiceCallController,
  private val duration: Long,
  private val state: MutableState<Int>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int){
    // list[i] throws for an index outside list, so the lazy list's item count must stay within its
    // size.
    val dto = list[i]
        Row(verticalAlignment = Alignment.CenterVertically) {
          Column(Modifier.weight(1f)) {
            val displayName = dto.displayName
            // A blank display name, including one made only of spaces, falls back to the username.
            val username = displayName.ifBlank { dto.username }
            AppText(text = username, style = AppTypography.bodyLarge, maxLines = 1)
            // Channel id 0 means the ban covers every voice channel
            val channel = if (dto.channelId == 0L) app.pickByLanguage("\u0432\u0441\u0435 \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u044b\u0435", "all voice", "alle Sprachkan\u00e4le") else dto.channelName
            // A non-null until keeps its first 16 characters, with every 'T' turned into a space;
            // a null until gets the label for a ban with no end.
            val until = dto.until?.let { app.pickByLanguage("\u0434\u043e ", "until ", "bis ") + it.take(16).replace('T', ' ') } ?: app.pickByLanguage("\u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430", "for good", "f\u00fcr immer")
            AppText(text = "$channel \u00b7 $until", style = AppTypography.bodySmall)
          }
          AppButton(
            app.pickByLanguage("\u0421\u043d\u044f\u0442\u044c", "Lift", "Aufheben"),
            onClick = remember(coroutineScope, controller, duration, dto){
              BanAction(coroutineScope, controller, duration, dto, state)
            },
            role = DisplayRole.Secondary,
            compact = true,
          )
        }
  }
}
