/*
 * Shows a panel that lists backup codes in a two-column monospace grid, with a heading and a
 * warning in the user's language. A copy button puts all codes on the system clipboard as one
 * block built by TwoFactorRules.backupBlock. It then sets a remembered flag so its label changes
 * to a copied message. The confirm button only calls onDone, so closing the panel is up to the
 * caller.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.shared.data.network.TwoFactorRules
import com.belvalor.desktop.ui.components.SectionTitle

@Composable
internal fun CodesDialog(controller: AppController, codes: List<String>, onDone: () -> Unit) {
    // The container is used here only for pickByLanguage, which takes the Russian, English and
    // German strings in that order.
    val viewModel: AppViewModel = controller.container
    val manager = LocalClipboardManager.current
    // Starts false and is kept across recompositions; nothing in this function sets it back to
    // false, so the label stays on the copied text once clicked.
    val copied = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(AppAssets.cutLarge).background(AppColors.darkSlate)
            .border(1.dp, AppColors.paleMint.copy(alpha = 0.44f), AppAssets.cutLarge)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        AppText(
            viewModel.pickByLanguage("Резервные коды", "Backup codes", "Backup-Codes"),
            style = AppTypography.headlineMedium,
        )
        SectionTitle(
            viewModel.pickByLanguage(
                "Каждый код подходит один раз. Сохрани их там, где их не найдут посторонние: больше мы их не покажем.",
                "Each code works once. Keep them where nobody else finds them: we will not show them again.",
                "Jeder Code funktioniert einmal. Bewahre sie sicher auf: Wir zeigen sie nicht noch einmal.",
            ),
        )
        // chunked(2) turns, for example, five codes into rows of 2, 2 and 1; an empty list draws
        // no rows, leaving just the padded teal box.
        Column(
            Modifier.fillMaxWidth().clip(AppAssets.cutMedium).background(AppColors.brandTeal).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Codes are laid out two per row
            codes.chunked(2).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                ) {
                    // Each code has weight 1f, so two codes split the row width evenly.
                    row.forEach { code ->
                        AppText(
                            code,
                            modifier = Modifier.weight(1f),
                            color = AppColors.paleMint,
                            style = AppTypography.bodyLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
                        )
                    }
                    // Keeps a lone last code in the left column
                    if (row.size == 1) {
                        // Without this weighted spacer the lone code would take the full row
                        // width, because it would be the only weighted child.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // Both buttons have weight 1f, so they share the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The click handler is remembered with manager and codes as keys, so a new codes list
            // gets a new handler that copies that list instead of the old one.
            AppButton(
                text = if (copied.value)
                    viewModel.pickByLanguage("Скопировано", "Copied", "Kopiert")
                else
                    viewModel.pickByLanguage("Скопировать", "Copy", "Kopieren"),
                onClick = remember(manager, codes) {
                    {
                        manager.setText(AnnotatedString(TwoFactorRules.backupBlock(codes)))
                        // The flag is set only after setText returns, so the label changes only
                        // once the text has been handed to the clipboard.
                        copied.value = true
                    }
                },
                role = DisplayRole.Secondary,
                modifier = Modifier.weight(1f),
            )
            // Confirming does not check the copied flag; the user can finish without copying.
            AppButton(
                viewModel.pickByLanguage(
                    "Я сохранил коды",
                    "I saved the codes",
                    "Ich habe die Codes gespeichert",
                ),
                modifier = Modifier.weight(1f),
                onClick = onDone,
            )
        }
    }
}
