/*
 * Drives one long-lived powershell.exe process that runs the embedded speech script, talking to it
 * through a tab-separated line protocol on its stdin and stdout. The constructor starts the
 * process, and listVoices and speakToSamples each write one command and then read reply lines
 * until END, ERR or OK. Both hold the shared lock, so the reply lines a caller reads belong to the
 * command it sent. close sends QUIT and kills the process if it has not exited within two seconds.
 */
package com.belvalor.desktop.media

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Local Windows TTS bridge: keeps a single powershell.exe alive running a
 * `System.Speech.Synthesis.SpeechSynthesizer` loop. It lists installed voices (with culture)
 * and renders speech to a wav file, which is then decoded via ChimeGenerator.decodeWav.
 * Text is sent base64-encoded; the protocol is a tab-separated line loop on stdin/stdout.
 */
class PowerShellSpeech(private val workDir: File) : AutoCloseable {

    /**
     * One entry from a "V" reply line; pickVoice matches a language prefix against culture.
     */
    data class Voice(val name: String, val culture: String)

    private val process: Process
    private val writer: BufferedWriter
    private val reader: BufferedReader
    /**
     * Replies carry no request id and are matched only by their order, so the whole send-and-read
     * exchange runs under this lock.
     */
    private val lock = Any()

    init {
        workDir.mkdirs()
        // -EncodedCommand takes base64 of UTF-16LE text, so the script needs no quoting on the
        // command line.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // stderr is merged into stdout, so any PowerShell error text arrives on the same reader
        // the protocol parses.
        process = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded)
            .redirectErrorStream(true)
            .start()
        // UTF-8 on both pipes matches the script's StreamReader and Console OutputEncoding.
        writer = process.outputStream.bufferedWriter(Charsets.UTF_8)
        reader = process.inputStream.bufferedReader(Charsets.UTF_8)
    }

    val isRunning: Boolean get() = process.isAlive

    /** Every installed enabled voice via `SpeechSynthesizer.GetInstalledVoices()`, with its
     *  culture name. */
    fun listVoices(): List<Voice> = synchronized(lock) {
        sendLine("VOICES")
        val result = ArrayList<Voice>()
        // Stops at END, at any ERR line or at end of stream; any other line that is not a "V" line
        // with at least three fields is skipped.
        while (true) {
            val line = reader.readLine() ?: break
            if (line == "END" || line.startsWith("ERR")) break
            val parts = line.split('\t')
            // For example, "V\tName\ten-US" becomes Voice("Name", "en-US").
            if (parts.size >= 3 && parts[0] == "V") result.add(Voice(parts[1], parts[2]))
        }
        result
    }

    /** Renders [text] with [voice] (rate clamped to -10..10) to a temp wav on disk, then
     *  decodes it with ChimeGenerator.decodeWav. `null` when the synthesizer did not reply
     *  with OK. */
    fun speakToSamples(text: String, voice: String, rate: Int): ShortArray? {
        synchronized(lock) {
            // The nanoTime suffix gives each render its own file, and the finally block deletes it
            // after decoding or failure.
            val out = File(workDir, "say-${System.nanoTime()}.wav")
            try {
                val textB64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
                // Tabs in the voice name become spaces because tab separates the fields, while the
                // text is base64 and so may hold tabs or newlines.
                val line = listOf(
                    "SPEAK",
                    voice.replace('\t', ' '),
                    rate.coerceIn(-10, 10).toString(),
                    out.absolutePath,
                    textB64,
                ).joinToString("\t")
                sendLine(line)
                // End of stream gives null, and an ERR reply also fails the OK check.
                val reply = reader.readLine() ?: return null
                if (!reply.startsWith("OK")) return null
                return ChimeGenerator.decodeWav(out)
            } finally {
                out.delete()
            }
        }
    }

    private fun sendLine(line: String) {
        writer.write(line)
        writer.newLine()
        writer.flush()
    }

    override fun close() {
        // Failures are swallowed, for example when the pipe is already closed.
        runCatching { sendLine("QUIT"); writer.close() }
        // A timeout or an exception from waitFor both count as false and lead to a forced kill.
        if (!runCatching { process.waitFor(2, TimeUnit.SECONDS) }.getOrDefault(false)) {
            process.destroyForcibly()
        }
    }

    companion object {
        /** Auto voice: the user's preferred voice wins when installed;
         *  otherwise prefer a culture matching the message's dominant alphabet (ru/en). */
        fun pickVoice(msg: String, voices: List<Voice>, preferred: String): String {
            if (preferred.isNotBlank() && voices.any { it.name == preferred }) return preferred
            // "Привет ok" has 6 Cyrillic and 2 Latin letters, so it picks "ru". A tie picks "en".
            // With no matching culture it falls back to the first voice, and with no voices it
            // returns "".
            val cyr = msg.count { it in '\u0400'..'\u04ff' }
            val lat = msg.count { it in 'a'..'z' || it in 'A'..'Z' }
            val lang = if (cyr > lat) "ru" else "en"
            return voices.firstOrNull { it.culture.startsWith(lang, ignoreCase = true) }?.name
                ?: voices.firstOrNull()?.name
                ?: ""
        }

        /**
         * SPEAK with an empty voice field keeps the current voice. It renders 48 kHz 16-bit stereo
         * to the given path and then detaches the output. Any exception detaches the output and
         * replies with ERR and the message.
         */
        private val script = """
            ${'$'}ErrorActionPreference = 'Stop'
            Add-Type -AssemblyName System.Speech
            [Console]::OutputEncoding = [Text.Encoding]::UTF8
            ${'$'}reader = New-Object System.IO.StreamReader([Console]::OpenStandardInput(), [Text.Encoding]::UTF8)
            ${'$'}s = New-Object System.Speech.Synthesis.SpeechSynthesizer
            ${'$'}fmt = New-Object System.Speech.AudioFormat.SpeechAudioFormatInfo(48000, [System.Speech.AudioFormat.AudioBitsPerSample]::Sixteen, [System.Speech.AudioFormat.AudioChannel]::Stereo)
            while (${'$'}true) {
              ${'$'}line = ${'$'}reader.ReadLine()
              if (${'$'}line -eq ${'$'}null -or ${'$'}line -eq 'QUIT') { break }
              ${'$'}p = ${'$'}line.Split("${'`'}t")
              try {
                if (${'$'}p[0] -eq 'VOICES') {
                  foreach (${'$'}v in ${'$'}s.GetInstalledVoices()) { if (${'$'}v.Enabled) { [Console]::Out.WriteLine('V' + "${'`'}t" + ${'$'}v.VoiceInfo.Name + "${'`'}t" + ${'$'}v.VoiceInfo.Culture.Name) } }
                  [Console]::Out.WriteLine('END')
                } elseif (${'$'}p[0] -eq 'SPEAK') {
                  if (${'$'}p[1]) { ${'$'}s.SelectVoice(${'$'}p[1]) }
                  ${'$'}s.Rate = [int]${'$'}p[2]
                  ${'$'}text = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String(${'$'}p[4]))
                  ${'$'}s.SetOutputToWaveFile(${'$'}p[3], ${'$'}fmt)
                  ${'$'}s.Speak(${'$'}text)
                  ${'$'}s.SetOutputToNull()
                  [Console]::Out.WriteLine('OK')
                }
              } catch {
                try { ${'$'}s.SetOutputToNull() } catch {}
                [Console]::Out.WriteLine('ERR' + "${'`'}t" + ${'$'}_.Exception.Message)
              }
              [Console]::Out.Flush()
            }
        """.trimIndent()
    }
}
