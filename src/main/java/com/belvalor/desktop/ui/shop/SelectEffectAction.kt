/*
 * When invoked, it stores its effect in the shared state as the current selection and replaces any
 * earlier one.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.ProfileEffectDto

internal class SelectEffectAction(private val effect: ProfileEffectDto, private val state: MutableState<ProfileEffectDto?>) : () -> Unit {
    fun selectEffect() {
        state.value = effect
    }

    override fun invoke() {
        selectEffect()
    }
}
