package com.belvalor.desktop.app.recording

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.media.CaptureSession
import com.belvalor.desktop.media.FfmpegRecorderSink
import com.belvalor.desktop.media.FrameCapture
import com.belvalor.desktop.media.FrameSource
import com.belvalor.desktop.media.MicrophoneInput
import com.belvalor.desktop.media.SampleSource
import com.belvalor.desktop.media.StreamState
import com.belvalor.desktop.media.VideoBroadcaster
import com.belvalor.desktop.media.VideoPreset
import com.belvalor.desktop.media.WasapiLoopback
import com.belvalor.desktop.media.WindowEnumerator2
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.bytedeco.javacv.FFmpegFrameRecorder

/**
 * Контроллер записи видео. Владеет [RecordingManager] — своим счётчиком «Pickle_N» и своей
 * папкой записей.
 *
 * Запись идёт через [VideoBroadcaster]: на каждую запись свой он, с файлом в папке записей.
 * Видео — экран или выбранные окна, звук — опционально микрофон и/или системный звук (чекбоксы).
 */
class RecordingController(
    private val container: AppController,
    private val scope: CoroutineScope,
) {
    private val localizer: AppViewModel get() = container.container
    // Настройки записи.
    // Что писать экраном: весь рабочий стол или выбранные окна.
    var captureMode by mutableStateOf(CaptureTarget.Screen)
    // Окна, которые пишем (режим «окна»).
    var selectedWindows by mutableStateOf<List<WindowEnumerator2.WindowInfo2>>(emptyList())
    // Звук: чекбоксы «микрофон» и «что слышно» — можно включить обе сразу.
    var audioMode by mutableStateOf(AudioSource.Both)
    // Качество записи — пресет видео.
    var quality by mutableStateOf(VideoPreset.P1080F30)

    var state by mutableStateOf(RecordingState.Idle); private set
    // Текущий вещатель записи (сам же пишет в файл): есть ⇔ идёт/стоит на паузе запись;
    // null ⇔ Idle.
    var session by mutableStateOf<VideoBroadcaster?>(null); private set
    // Файл первой части текущей записи.
    var outputFile by mutableStateOf<File?>(null); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    // Время текущей записи в мс: пауза его не считает.
    var elapsedMillis by mutableLongStateOf(0L); private set
    // Файл последней завершённой записи (если он не пуст).
    var lastFile by mutableStateOf<File?>(null); private set

    // Фабрики источников: видео (экран или выбранные окна), микрофон и системный звук.
    // Источник видео в зависимости от «что пишем».
    private var videoSourceFactory: (Int, CaptureTarget, List<WindowEnumerator2.WindowInfo2>) -> FrameSource = { fps, target, windows ->
        if (target == CaptureTarget.Window && windows.isNotEmpty()) {
            FrameCapture(fps, windows.map { it.handle }, windows.map { it.area })
        } else CaptureSession(fps, null)
    }
    private var micSourceFactory: () -> SampleSource = { MicrophoneInput() }
    private var systemSourceFactory: () -> SampleSource = { WasapiLoopback() }

    // Свой, не общий с эфиром, счётчик записей + папка записей.
    val files = RecordingManager { resolveFolder() }

    // Свободное место на диске для папки, байт.
    private var diskFreeSpace: (File) -> Long = { it.usableSpace }

    /**
     * If no folder is set in settings, RecordingManager.defaultFolder() is used.
     */
    private fun resolveFolder(): File =
        localizer.settingsStore.settings.recordingFolder?.let(::File) ?: RecordingManager.defaultFolder()

    private var monitorJob: Job? = null
    // Смена папки записей: сохраняем её в настройках и обновляем менеджер файлов.
    fun setRecordingFolder(folder: File) {
        // The folder is stored as an absolute path; incrementCount makes the library re-read it through
        // resolveFolder.
        localizer.settingsStore.updateSettings { it.copy(recordingFolder = folder.absolutePath) }
        files.incrementCount()
    }

    /** Свободное место на диске папки записи, байт (0 — если узнать не удалось). */
    fun freeSpace(): Long = runCatching { diskFreeSpace(files.folder) }.getOrDefault(0L)
    /** Идёт запись (или стартует, или стоит на паузе). */
    val isBusy: Boolean get() = state != RecordingState.Idle
    // Причина, почему кнопку записи сейчас не нажать; null — можно записывать.
    val blockedReason: String?
        get() = when {
            // An active stream session blocks recording. This is checked first, so it wins over
            // the other reasons.
            container.studio.mediaSession != null ->
                localizer.pickByLanguage(
                    "Сейчас идёт эфир. Запись и эфир одновременно не работают.",
                    "A stream is on. Recording and streaming do not run at once.",
                    "Ein Stream läuft. Aufnahme und Stream gehen nicht gleichzeitig.",
                )
            captureMode == CaptureTarget.Window && selectedWindows.isEmpty() ->
                localizer.pickByLanguage(
                    "Выбери окна, которые записывать.",
                    "Pick the windows to record.",
                    "Wähle die Fenster für die Aufnahme.",
                )
            // 1_073_741_824 bytes is 1 GiB. This check runs on every read of blockedReason,
            // outside the runCatching used by freeSpace().
            diskFreeSpace(files.folder) < 1_073_741_824L ->
                localizer.pickByLanguage(
                    "На диске меньше 1 ГБ свободного места.",
                    "Less than 1 GB is free on the disk.",
                    "Weniger als 1 GB frei auf der Festplatte.",
                )
            else -> null
        }

    fun start() {
        if (isBusy) return
        // A blocked start only sets errorMessage; state stays Idle and no file is created.
        blockedReason?.let { errorMessage = it; return }
        errorMessage = null
        // Файл первой части: «Pickle_N» в папке записей.
        val dir = files.folder
        // The file name is taken before anything can fail, so the counter moves on even if the
        // broadcaster later fails.
        val file = files.createFile("Pickle_")
        // Сколько частей файла уже начато: каждая следующая часть получает свой номер.
        var partIndex = 0
        // Settings are copied into locals, so the factories keep using the values from start time
        // even if the UI changes them during recording.
        val profile = quality
        val capture = captureMode
        val windows = selectedWindows
        state = RecordingState.Starting
        elapsedMillis = 0L
        outputFile = file

        // Вещатель пишет в файл первой части; источники видео и звука — фабрики.
        val broadcaster = VideoBroadcaster(
            config = profile,
            url = file.absolutePath,
            stableMs = 0L,
            grabberFactory = { videoSourceFactory(profile.fps, capture, windows) },
            primaryAudioFactory = if (audioMode.mic) micSourceFactory else null,
            loopbackFactory = if (audioMode.system) systemSourceFactory else null,
            encoderFactory = { w, h ->
                val part = ++partIndex
                val target = if (part == 1) file else File(dir, "${file.nameWithoutExtension}_part$part.mp4")
                FfmpegRecorderSink(
                    target.absolutePath, "mp4", w, h, profile,
                    bitrateKbps = MediaFormatter.estimateSizeFactor(profile),
                    optionsInitializer = { recorder: FFmpegFrameRecorder ->
                        // Фрагментированный MP4, фрагменты по 200 мс.
                        recorder.setOption("movflags", "+frag_keyframe+empty_moov+default_base_moof")
                        recorder.setOption("frag_duration", "200000")
                    },
                )
            },
            connectTimeout = 15_000L,
        )
        session = broadcaster
        broadcaster.start()
        monitorJob = scope.launch { monitorSession(broadcaster, dir) }
    }

    /**
     * Каждые 250 мс считает время записи (без пауз) и ловит, когда запись упала
     * или на диске кончается место.
     */
    private suspend fun monitorSession(broadcaster: VideoBroadcaster, dir: File) {
        var lastTick = System.currentTimeMillis()
        var watchdog = 0L
        // The loop ends when the scope is cancelled, or once session is cleared or replaced by
        // stop, abort or finishSession.
        while (scope.isActive && session === broadcaster) {
            delay(250L)
            val now = System.currentTimeMillis()
            when (broadcaster.state) {
                // The state changes only from Starting, so a Live report while Paused does not
                // resume the recording.
                StreamState.Live ->
                    if (state == RecordingState.Starting) state = RecordingState.Recording
                StreamState.Failed -> {
                    errorMessage = broadcaster.errorMessage ?: localizer.pickByLanguage(
                        "Запись остановилась", "The recording stopped", "Die Aufnahme wurde beendet",
                    )
                    finishSession()
                    return
                }
                else -> Unit
            }
            // lastTick moves on every tick, so time spent Starting or Paused is dropped rather
            // than added later. For example, 250 ms ticks while Paused add nothing, and the first
            // Recording tick after the pause adds only about 250 ms.
            if (state == RecordingState.Recording) elapsedMillis += now - lastTick
            lastTick = now

            // Каждые 15 с проверяем место: если его мало, останавливаем запись, сохраняя записанное.
            watchdog += 250L
            // 60 ticks of 250 ms make 15 s between disk checks.
            if (watchdog >= 15_000L) {
                watchdog = 0L
                // The stop threshold is 512 MiB (536870912 bytes), half of the 1 GiB that start
                // requires, so a recording that just started is not stopped at once.
                if (diskFreeSpace(dir) < 512 * 1024 * 1024) {
                    errorMessage = localizer.pickByLanguage(
                        "Место на диске заканчивается: запись остановлена и сохранена.",
                        "The disk is nearly full: the recording was stopped and saved.",
                        "Die Festplatte ist fast voll: Die Aufnahme wurde beendet und gespeichert.",
                    )
                    finishSession()
                    return
                }
            }
        }
    }

    /** Пауза/продолжить: на паузе время записи не идёт. */
    fun togglePause() {
        val broadcaster = session ?: return
        when (state) {
            // Pause mutes the broadcaster rather than stopping it, so the same file keeps being
            // written.
            RecordingState.Recording -> { broadcaster.muted = true; state = RecordingState.Paused }
            RecordingState.Paused -> { broadcaster.muted = false; state = RecordingState.Recording }
            else -> Unit
        }
    }
    fun stop() {
        // Checking Idle rather than session lets a stop during Starting go through finishSession
        // too.
        if (state == RecordingState.Idle) return
        finishSession()
    }
    fun toggleRecording() { if (isBusy) stop() else start() }

    /** Немедленная остановка: вещатель закрывается сразу, файл не становится [lastFile]. */
    fun abort() {
        // Unlike finishSession, stop() runs on the calling thread, and lastFile is left unchanged.
        val broadcaster = session ?: return
        session = null
        monitorJob?.cancel(); monitorJob = null
        state = RecordingState.Idle
        broadcaster.stop()
        files.incrementCount()
    }

    // Общий хвост успешной и провальной записи: останавливаем вещатель и запоминаем файл
    // как последний, если он не пуст.
    private fun finishSession() {
        val broadcaster = session ?: return
        // Clearing session first makes the monitor loop's `session === broadcaster` check fail,
        // and makes a second call (stop after a failure, say) return early at the line above.
        session = null
        // When called from monitorSession this cancels the running monitor itself; the caller
        // returns right after.
        monitorJob?.cancel(); monitorJob = null
        val file = outputFile
        state = RecordingState.Idle
        // Остановка вещателя — в отдельном потоке; состояние уже Idle.
        thread(name = "pickle-record-stop", isDaemon = false) {
            broadcaster.stop()
            // A missing or zero-length file never replaces the previous lastFile.
            if (file != null && file.exists() && file.length() > 0) lastFile = file
            files.incrementCount()
        }
    }
}
