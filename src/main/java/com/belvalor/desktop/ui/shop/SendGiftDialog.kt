package com.belvalor.desktop.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.CheckboxRow
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.components.StatLine
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.domain.model.StreamGiftItem
import kotlinx.coroutines.launch

/** Picks a gift from the gift shop and sends it to [userId] in the direct chat, with a note. */
@Composable
fun SendGiftDialog(controller: AppController, userId: String, displayName: String, onClose: () -> Unit) {
    val app = controller.container
    val api = app.apiClient.api
    val gifts by produceState(emptyList<StreamGiftItem>()) {
        value = runCatching { api.streamGiftShop().requireData().gifts }.getOrDefault(emptyList())
    }
    val selected = remember { mutableStateOf<StreamGiftItem?>(null) }
    val note = remember { mutableStateOf("") }
    val anonymous = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PkDialog(onDismiss = onClose) {
        AppText(app.pickByLanguage("Подарок для $displayName", "A gift for $displayName", "Ein Geschenk für $displayName"), AppTypography.titleMedium)
        StatLine(app.pickByLanguage("Баланс", "Balance", "Guthaben"), controller.walletCoins?.toString() ?: "…")
        val cell = GiftGridItem(gifts, controller, selected, app)
        LazyVerticalGrid(
            GridCells.Adaptive(90.dp),
            Modifier.heightIn(max = 260.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(gifts.size) { cell.renderItem(this, it) }
        }
        AppTextField(note.value, { note.value = it }, placeholder = app.pickByLanguage("Подпись", "Note", "Notiz"))
        CheckboxRow(anonymous.value, { anonymous.value = it }) { AppText(app.pickByLanguage("Анонимно", "Anonymously", "Anonym")) }
        error.value?.let { AppText(it, AppTypography.bodySmall, color = AppColors.lightRed) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(
                app.pickByLanguage("Подарить", "Send", "Schenken"),
                {
                    val gift = selected.value
                    if (gift != null) {
                        sending.value = true
                        error.value = null
                        scope.launch {
                            SendGiftAction(api, userId, gift, displayName, note, anonymous, controller, app, onClose, error, sending)
                                .runWithScope(this)
                        }
                    }
                },
                enabled = selected.value != null && !sending.value,
            )
            AppButton(app.pickByLanguage("Отмена", "Cancel", "Abbrechen"), onClose, role = DisplayRole.Secondary)
        }
    }
}
