/*
 * Click handler that toggles which participant is selected in shared state.
 */
package com.belvalor.desktop.ui.connect

import androidx.compose.runtime.MutableState

import com.belvalor.shared.data.network.VoiceParticipantDto

internal class SelectParticipantAction(
  private val dto: VoiceParticipantDto,
  private val state: MutableState<String?>
) : () -> Unit {

    fun toggleSelection() {
      // Clicking the user who is already selected clears the selection to null.
      state.value = if (state.value == dto.userId) null else dto.userId
    }

    override operator fun invoke(){
      toggleSelection()
    }
}
