/*
 * Closed set of attachment variants, so a when over Attachment can cover every case exhaustively.
 */
package com.belvalor.desktop.app.chat

import com.belvalor.desktop.media.VoiceRecording
import java.io.File

sealed interface Attachment {
    data class Media(val file: File) : Attachment

    data class Voice(val recording: VoiceRecording) : Attachment
    data class Gif(
        val mediaId: String,
        val previewUrl: String?,
        val width: Int,
        val height: Int,
    ) : Attachment

    /**
     * Holds a File just like Media; only the variant differs.
     */
    data class AsFile(val file: File) : Attachment
}
