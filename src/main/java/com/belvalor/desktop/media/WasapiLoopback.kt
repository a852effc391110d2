/*
 * Captures what the system plays, minus this process tree, on a daemon thread that writes into a
 * ring buffer which readSamples drains. The constructor starts the thread and waits up to three
 * seconds for activation, so isActive and status are settled when it returns. Activation goes
 * through ActivateAudioInterfaceAsync with a small hand-built COM completion handler. The
 * resulting IAudioClient is initialised for event-driven loopback, and the loop pulls packets from
 * its IAudioCaptureClient until close clears running or a call fails; the finally block then stops
 * and releases everything.
 */
package com.belvalor.desktop.media

import com.sun.jna.CallbackReference
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The system's output audio as a [SampleSource] (48 kHz stereo PCM16), without this process's own
 * sound: WASAPI process loopback excluding this process tree, through JNA. Where WASAPI can't be
 * loaded or activated the source stays inactive and reads silence.
 */
class WasapiLoopback : SampleSource {
    // One second of 48 kHz stereo; the oldest audio goes first when the reader falls behind.
    private val buffer = AudioRingBuffer(96_000)
    /**
     * Counted down both on success and in the finally block, so the constructor's wait ends as
     * soon as capture either starts or fails.
     */
    private val started = CountDownLatch(1)

    /**
     * Cleared by close. The capture loop checks it once per packet or per 20 ms wait.
     */
    @Volatile private var running = true
    /**
     * Set once the capture thread has exited, for any reason.
     */
    @Volatile private var ended = false
    /**
     * Holds "starting", then "active", or the message of whatever failure ended the capture.
     */
    @Volatile private var statusText = "starting"

    @Volatile var isActive = false
        private set

    /**
     * Declared after the buffer, the latch and the flags, so those are initialised before the
     * thread that uses them starts.
     */
    private val captureThread = thread(isDaemon = true, name = "pickle-wasapi-loopback") { runCapture() }

    init {
        // Waits for activation, so isActive is known once the constructor returns.
        started.await(3, TimeUnit.SECONDS)
    }

    /** True while the capture runs; process loopback is the only mode, so it always excludes this process. */
    fun excludesOwnProcess(): Boolean = isActive

    fun status(): String = statusText

    override fun readSamples(samples: ShortArray): Int = buffer.read(samples)

    override fun isEnded(): Boolean = ended

    override fun close() {
        running = false
        // Waits at most one second for the thread to notice the flag and release its COM objects.
        captureThread.join(1000)
    }

    private fun runCapture() {
        var client: Pointer? = null
        var capture: Pointer? = null
        var event: WinNT.HANDLE? = null
        try {
            check(Platform.isWindows()) { "WASAPI is only on Windows" }
            // COM is set up on the capture thread itself, in the multithreaded apartment.
            Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED)
            client = activate()
            // WAVEFORMATEX: PCM, 2 channels, 48000 Hz, 192000 bytes/s, block 4, 16 bits.
            val format = Memory(18).apply {
                setShort(0, 1); setShort(2, 2); setInt(4, 48_000); setInt(8, 192_000)
                setShort(12, 4); setShort(14, 16); setShort(16, 0)
            }
            // Shared mode; LOOPBACK | EVENTCALLBACK | AUTOCONVERTPCM | SRC_DEFAULT_QUALITY; a 200 ms buffer.
            checkResult(callMethod(client, 3, 0, 0x00020000 or 0x00040000 or 0x80000000.toInt() or 0x08000000, 2_000_000L, 0L, format, null))
            event = Kernel32.INSTANCE.CreateEvent(null, false, false, null)
            // Method 13 is SetEventHandle, which registers the event signalled when audio is
            // ready.
            checkResult(callMethod(client, 13, event))
            val captureRef = PointerByReference()
            // Method 14 is GetService, asked for the capture interface.
            checkResult(callMethod(client, 14, IID_AUDIO_CAPTURE_CLIENT, captureRef))
            capture = captureRef.value
            // Method 10 is Start. isActive becomes true only after every setup call has succeeded.
            checkResult(callMethod(client, 10))
            isActive = true
            statusText = "active"
            started.countDown()

            val packet = IntByReference()
            val data = PointerByReference()
            val frames = IntByReference()
            val flags = IntByReference()
            var samples = ShortArray(0)
            while (running) {
                // Method 5 is GetNextPacketSize. With nothing queued, the thread sleeps on the
                // event for at most 20 ms and then checks running again.
                checkResult(callMethod(capture, 5, packet))
                if (packet.value == 0) {
                    Kernel32.INSTANCE.WaitForSingleObject(event, 20)
                    continue
                }
                // Method 3 is GetBuffer, which gives the packet's data pointer, frame count and
                // flags.
                checkResult(callMethod(capture, 3, data, frames, flags, null, null))
                // There are two samples per stereo frame, so a 480-frame packet gives 960 samples,
                // which is 10 ms of audio.
                val count = frames.value * 2
                // The array only grows; a smaller packet fills just its first count slots.
                if (samples.size < count) samples = ShortArray(count)
                // AUDCLNT_BUFFERFLAGS_SILENT: the packet holds no real data.
                if (flags.value and 2 != 0) samples.fill(0, 0, count) else data.value.read(0, samples, 0, count)
                buffer.write(samples, count)
                // Method 4 is ReleaseBuffer with the same frame count, which hands the packet back
                // before the next one is read.
                checkResult(callMethod(capture, 4, frames.value))
            }
        } catch (t: Throwable) {
            // Any failure ends up here as the status text, not running on Windows included.
            statusText = t.message ?: t.toString()
        } finally {
            isActive = false
            ended = true
            started.countDown()
            // Stop (method 11) runs before Release (method 2), and each call is wrapped so one
            // failure doesn't skip the rest.
            client?.let { runCatching { callMethod(it, 11) } }
            capture?.let { runCatching { callMethod(it, 2) } }
            client?.let { runCatching { callMethod(it, 2) } }
            event?.let { Kernel32.INSTANCE.CloseHandle(it) }
        }
    }

    // ActivateAudioInterfaceAsync on the process-loopback device; the handler receives the IAudioClient.
    private fun activate(): Pointer {
        // AUDIOCLIENT_ACTIVATION_PARAMS: PROCESS_LOOPBACK, this process, EXCLUDE_TARGET_PROCESS_TREE.
        val params = Memory(12).apply {
            setInt(0, 1); setInt(4, Kernel32.INSTANCE.GetCurrentProcessId()); setInt(8, 1)
        }
        // PROPVARIANT of VT_BLOB (65): the blob's size, then its pointer.
        val variant = Memory(24).apply {
            clear()
            setShort(0, 65)
            setInt(8, 12)
            // On 64-bit the pointer lands at offset 16, after the size at offset 8. clear() leaves
            // every other field zero.
            setPointer(8L + Native.POINTER_SIZE, params)
        }
        val handler = CompletionHandler()
        val operation = PointerByReference()
        val activateAsync = Function.getFunction("Mmdevapi", "ActivateAudioInterfaceAsync", Function.ALT_CONVENTION)
        // ALT_CONVENTION selects stdcall. The call only starts activation; the result arrives
        // through the handler's callback.
        checkResult(activateAsync.invokeInt(arrayOf(WString("VAD\\Process_Loopback"), IID_AUDIO_CLIENT, variant, handler.pointer, operation)))
        try {
            // Waits up to two seconds for the callback. The operation object is released whether
            // or not the callback came.
            check(handler.done.await(2, TimeUnit.SECONDS)) { "Activation timed out" }
        } finally {
            operation.value?.let { callMethod(it, 2) }
        }
        // The callback's HRESULT is checked first, so a failed activation throws before the null
        // check.
        checkResult(handler.result)
        return checkNotNull(handler.client) { "No audio client" }
    }

    /**
     * These three interfaces give the JNA callback shapes behind the handler's vtable entries; all
     * use stdcall and return an int.
     */
    private interface QueryInterface : StdCallLibrary.StdCallCallback {
        fun invoke(self: Pointer, iid: Pointer, out: Pointer): Int
    }

    private interface RefCount : StdCallLibrary.StdCallCallback {
        fun invoke(self: Pointer): Int
    }

    private interface ActivateCompleted : StdCallLibrary.StdCallCallback {
        fun invoke(self: Pointer, operation: Pointer): Int
    }

    // A static COM object implementing IActivateAudioInterfaceCompletionHandler and IAgileObject.
    private class CompletionHandler {
        /**
         * Counted down by the completion callback after client and result are set.
         */
        val done = CountDownLatch(1)
        @Volatile var client: Pointer? = null
        @Volatile var result = 0

        /**
         * Answers with itself for IUnknown, the completion handler and IAgileObject, and with null
         * and E_NOINTERFACE for anything else.
         */
        private val queryInterface = object : QueryInterface {
            override fun invoke(self: Pointer, iid: Pointer, out: Pointer): Int {
                val asked = Guid.GUID(iid)
                val known = asked == IID_UNKNOWN || asked == IID_COMPLETION_HANDLER || asked == IID_AGILE_OBJECT
                out.setPointer(0, if (known) self else null)
                return if (known) 0 else E_NOINTERFACE
            }
        }
        private val refCount = object : RefCount {
            // AddRef and Release both return 1 and count nothing, so nothing is ever freed through
            // them.
            override fun invoke(self: Pointer): Int = 1
        }
        private val activateCompleted = object : ActivateCompleted {
            override fun invoke(self: Pointer, operation: Pointer): Int {
                val activateResult = IntByReference()
                val unknown = PointerByReference()
                // IActivateAudioInterfaceAsyncOperation::GetActivateResult.
                val hr = callMethod(operation, 3, activateResult, unknown)
                // A failing GetActivateResult call wins; otherwise the activation's own HRESULT is
                // kept.
                result = if (hr < 0) hr else activateResult.value
                val activated = unknown.value
                if (result >= 0 && activated != null) {
                    val audioClient = PointerByReference()
                    // Method 0 is QueryInterface for IAudioClient. The activated interface is then
                    // released with method 2, which leaves only the queried reference.
                    result = callMethod(activated, 0, IID_AUDIO_CLIENT, audioClient)
                    if (result >= 0) client = audioClient.value
                    callMethod(activated, 2)
                }
                // Always counted down, so the wait in activate ends even when activation failed.
                done.countDown()
                return 0
            }
        }
        /**
         * The entries follow the COM layout: QueryInterface, AddRef, Release, then
         * ActivateCompleted.
         */
        private val vtable = Memory(4L * Native.POINTER_SIZE).apply {
            listOf(queryInterface, refCount, refCount, activateCompleted).forEachIndexed { index, callback ->
                setPointer(index.toLong() * Native.POINTER_SIZE, CallbackReference.getFunctionPointer(callback))
            }
        }
        /**
         * A COM object pointer points at its vtable pointer, so this one-word block is what the
         * activation call receives.
         */
        val pointer = Memory(Native.POINTER_SIZE.toLong()).apply { setPointer(0, vtable) }
    }

    private companion object {
        const val E_NOINTERFACE = 0x80004002.toInt()
        val IID_UNKNOWN = Guid.GUID("{00000000-0000-0000-C000-000000000046}")
        val IID_AGILE_OBJECT = Guid.GUID("{94EA2B94-E9CC-49E0-C0FF-EE64CA8F5B90}")
        val IID_COMPLETION_HANDLER = Guid.GUID("{41D949AB-9862-444A-80F6-C261334DA5EB}")
        val IID_AUDIO_CLIENT = Guid.GUID("{1CB9AD4C-DBFA-4C32-B178-C2F568A703B2}")
        val IID_AUDIO_CAPTURE_CLIENT = Guid.GUID("{C8ADBD64-E71E-48A0-A4DE-185C395CD317}")

        // Calls method [index] of a COM object's vtable with the object as the first argument.
        fun callMethod(target: Pointer, index: Int, vararg args: Any?): Int {
            // The object's first word is its vtable, so on 64-bit, index 14 reads the entry at
            // byte 112.
            val method = target.getPointer(0).getPointer(index.toLong() * Native.POINTER_SIZE)
            return Function.getFunction(method, Function.ALT_CONVENTION).invokeInt(arrayOf(target, *args))
        }

        /**
         * A negative HRESULT is a failure, and the message shows it as eight hex digits.
         */
        fun checkResult(hr: Int) = check(hr >= 0) { "HRESULT 0x%08X".format(hr) }
    }
}
