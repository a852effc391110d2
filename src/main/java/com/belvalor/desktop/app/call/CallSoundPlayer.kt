/*
 * Plays call sounds from WAV resources under /sounds: ringtone and ringback loop until switched
 * off, while hangup plays once. Each looping clip replaces the previous one. An audio failure
 * leaves that sound silent instead of throwing.
 */
package com.belvalor.desktop.app.call

import java.io.BufferedInputStream
import java.io.IOException
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.UnsupportedAudioFileException

open class CallSoundPlayer {
  private var ringtone: Clip? = null

  private var ringback: Clip? = null

  open fun setRingtone(play: Boolean) {
    ringtone = updateClip(ringtone, play, "pickle_ringtone.wav")
  }

  open fun setRingback(play: Boolean) {
    ringback = updateClip(ringback, play, "pickle_ringback.wav")
  }

  open fun playHangup() {
    try {
      loadClip("pickle_hangup.wav")?.also { clip ->
        clip.addLineListener { event -> if (event.type == LineEvent.Type.STOP) clip.close() }
        clip.start()
      }
    } catch (_: Throwable) { // если звука нет, просто не играем
    }
  }

  private fun updateClip(clip: Clip?, play: Boolean, resource: String): Clip? {
    // The old clip is stopped and closed before a new one loads, so repeated calls do not stack
    // loops.
    clip?.runCatching {
      stop()
      close()
    }
    return if (play) runCatching { loadClip(resource)?.also { it.loop(Clip.LOOP_CONTINUOUSLY) } }.getOrNull() else null
  }

  @Throws(IOException::class, LineUnavailableException::class, UnsupportedAudioFileException::class)
  private fun loadClip(resource: String): Clip? =
    CallSoundPlayer::class.java
      .getResourceAsStream("/sounds/$resource")
      ?.let { stream ->
        val audio = AudioSystem.getAudioInputStream(BufferedInputStream(stream))
        // A missing resource yields null, which callers treat as silence.
        AudioSystem.getClip().apply { open(audio) }
      }
}
