/*
 * Click handler that stores its gift as the shared selection, so Compose readers of selectedGift
 * recompose.
 */
package com.belvalor.desktop.ui.shop

import androidx.compose.runtime.MutableState
import com.belvalor.shared.domain.model.StreamGiftItem

@Suppress("ParameterName")
internal class SelectGiftAction(
    private val item: StreamGiftItem,
    private val selectedGift: MutableState<StreamGiftItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedGift.value = item
    }
}
