/*
 * Edits a caller-owned list of distinct strings: typed text is trimmed and appended on submit or
 * via the button, and tapping a chip removes that word. Only the draft text is held here, and each
 * edit goes out through onChange as a new list, so the chips change only once the caller passes
 * the updated items back.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.ui.components.AppButton
import java.time.format.DateTimeFormatter
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.DisplayRole

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// An input row with an add button, followed by a flow of removable word chips.
@Composable
internal fun WordList(
    items: List<String>,
    placeholder: String,
    main: AppController,
    onChange: (List<String>) -> Unit,
) {
    // The draft survives recomposition and is cleared only after a successful add.
    var input by remember { mutableStateOf("") }

    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
        AppTextField(
            value = input,
            onValueChange = { input = it },
            label = placeholder,
            modifier = Modifier.weight(1f),
            onSubmit = {
                val clean = input.trim()
                if (clean.isNotEmpty()) {
                    // Appending then calling distinct keeps the first copy, so adding "tea" to
                    // ["tea", "milk"] reports the same list, yet the field is still cleared.
                    onChange((items + clean).distinct())
                    input = ""
                }
            },
        )
        // The button runs the same add logic as submit and is disabled for whitespace-only input,
        // which the trim check would reject anyway.
        AppButton(
            main.container.pickByLanguage("Добавить", "Add", "Hinzufügen"),
            onClick = {
                val clean = input.trim()
                if (clean.isNotEmpty()) {
                    onChange((items + clean).distinct())
                    input = ""
                }
            },
            role = DisplayRole.Secondary,
            enabled = input.isNotBlank(),
            height = 40.dp,
            compact = true,
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // List minus an element drops only its first occurrence, so if the caller passes
        // duplicates, one tap removes one copy.
        items.forEach { item ->
            AppButton(
                text = "$item ×",
                role = DisplayRole.Secondary,
                compact = true,
                onClick = { onChange(items - item) },
            )
        }
    }
}
