/*
 * Creates a video receive offer from the session, giving null if it throws.
 */
package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.WebRtcSession

internal class FetchResult(private val peer: WebRtcSession) {
    suspend operator fun invoke() = runCatching { peer.createVideoReceiveOffer() }.getOrNull()
}
