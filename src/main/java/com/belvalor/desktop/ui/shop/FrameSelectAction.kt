/*
 * Binds a store and a stream frame into a no-argument callback that passes the frame to the
 * store's selectStreamFrame on every invoke.
 */
package com.belvalor.desktop.ui.shop

import com.belvalor.desktop.app.shop.StoreViewModel
import com.belvalor.shared.data.avatarframes.StreamFrameDto

internal class FrameSelectAction(
    private val store: StoreViewModel,
    private val frame: StreamFrameDto,
) : () -> Unit {
    override fun invoke(): Unit = store.selectStreamFrame(frame)
}
