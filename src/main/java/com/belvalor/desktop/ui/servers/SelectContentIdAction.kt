/*
 * When called, stores the given content item's id in a shared nullable selection state.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.shared.data.network.ContentItemDto

internal class SelectContentIdAction(
    private val state: MutableState<Long?>,
    private val dto: ContentItemDto,
) : () -> Unit {
    override fun invoke() {
        state.value = dto.id
    }
}
