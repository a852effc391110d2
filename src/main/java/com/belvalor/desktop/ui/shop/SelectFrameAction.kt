/*
 * When invoked, it stores its frame in the shared state as the current selection and replaces any
 * earlier one.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.AvatarFrameDto

internal class SelectFrameAction(private val frame: AvatarFrameDto, private val state: MutableState<AvatarFrameDto?>) : () -> Unit {
    fun selectFrame() {
        state.value = frame
    }

    override fun invoke() {
        selectFrame()
    }
}
