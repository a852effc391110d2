/*
 * Wraps a store and a stream frame as a no-argument callback that asks the store to purchase that
 * frame each time it is invoked.
 */
package com.belvalor.desktop.ui.shop

import com.belvalor.desktop.app.shop.StoreViewModel
import com.belvalor.shared.data.avatarframes.StreamFrameDto

internal class FrameApplyAction(
    private val store: StoreViewModel,
    private val frame: StreamFrameDto,
) : () -> Unit {
    override fun invoke(): Unit = store.purchaseStreamFrame(frame)
}
