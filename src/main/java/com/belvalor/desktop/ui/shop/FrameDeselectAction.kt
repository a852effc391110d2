/*
 * Binds a store and a stream frame into a no-argument callback; each invocation passes the frame
 * to the store's selectStreamFrame.
 */
package com.belvalor.desktop.ui.shop

import com.belvalor.desktop.app.shop.StoreViewModel
import com.belvalor.shared.data.avatarframes.StreamFrameDto

internal class FrameDeselectAction(
    private val store: StoreViewModel,
    private val frame: StreamFrameDto,
) : () -> Unit {
    override fun invoke(): Unit = store.selectStreamFrame(frame)
}
