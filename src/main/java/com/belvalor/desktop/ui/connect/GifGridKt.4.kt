/*
 * Shows a recording strip with a cancel button, a marker, the elapsed time, a scrolling level
 * meter and a send button. A LaunchedEffect keyed on the recorder samples its duration and level
 * every 60 ms into local Compose state, and that state drives the timer text and the bars. Labels
 * come from app.pickByLanguage, given three translations.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.media.WaveformBars
import com.belvalor.desktop.media.VoiceRecorder
import com.belvalor.desktop.ui.components.AppIcons
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import kotlinx.coroutines.delay
import com.belvalor.desktop.ui.components.AppIconButton

/** Bar shown while a voice note is being recorded, in place of the normal input. */
@Composable
internal fun recordingBar(
    recorder: VoiceRecorder,
    app: AppViewModel,
    onCancel: () -> Unit,
    onSend: () -> Unit,
) {
    // Mirrors recorder.durationMs in milliseconds, so a duration of zero never triggers a send.
    val elapsed = remember { mutableStateOf(0) }
    // Holds the most recent level samples, oldest first, and is read by the meter row below.
    val levels = remember { mutableStateListOf<Float>() }
    // Polls the recorder; once it stops on its own after recording something, the clip is sent.
    LaunchedEffect(recorder) {
        while (true) {
            elapsed.value = recorder.durationMs
            levels.add(recorder.level)
            // At one sample per 60 ms, the 44 kept samples cover about 2.6 s. Dropping index 0
            // makes the bars scroll left.
            if (levels.size > 44) levels.removeAt(0)
            // The elapsed > 0 check keeps a recorder that has not started yet from counting as
            // finished, so the loop keeps polling it.
            if (!recorder.isRecording && elapsed.value > 0) {
                onSend()
                break
            }
            // The delay is the loop's suspension point, so the effect can stop when the recorder
            // key changes or the bar leaves composition.
            delay(60)
        }
    }
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIconButton(
            AppIcons.trash,
            app.pickByLanguage("Отменить запись", "Cancel the recording", "Aufnahme abbrechen"),
            onClick = onCancel,
            size = 40.dp,
            tint = AppColors.lightRed,
        )
        Box(Modifier.size(10.dp).background(AppColors.lightOrange))
        AppText(
            text = WaveformBars.formatDuration(elapsed.value),
            style = AppTypography.labelLarge,
            maxLines = 1,
        )
        // weight(1f) gives this row the leftover width, and Alignment.End packs the bars on the
        // right, where new samples appear.
        Row(
            Modifier.weight(1f).height(30.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bar height is 3 + level × 26 dp. A level of 0 gives 3 dp and 1 gives 29 dp, which
            // fits the 30 dp row.
            levels.forEach { level ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height((3 + level * 26).dp)
                        .background(AppColors.warningAmber)
                )
            }
        }
        // Calls the same onSend that the polling loop calls on its own.
        AppIconButton(
            AppIcons.send,
            app.pickByLanguage("Отправить", "Send", "Senden"),
            onClick = onSend,
            size = 40.dp,
            tint = AppColors.warningAmber,
        )
    }
}
