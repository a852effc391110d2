/*
 * Applies the string carried by a successful call result to the session as its video answer.
 */
package com.belvalor.desktop.app.call

import com.belvalor.desktop.media.rtc.WebRtcSession
import com.belvalor.shared.data.network.VoiceCall

internal class SendMessage(
    private val peer: WebRtcSession,
    private val call: VoiceCall<String>,
) {
    suspend operator fun invoke() {
        // The call must be VoiceCall.Ok, since any other result fails this cast.
        val answer = (call as VoiceCall.Ok).value
        peer.applyVideoAnswer(answer)
    }
}
