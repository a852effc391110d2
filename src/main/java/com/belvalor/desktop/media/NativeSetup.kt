package com.belvalor.desktop.media

import com.belvalor.desktop.core.AppDataPaths
import org.bytedeco.ffmpeg.global.avutil

/**
 * Points JavaCPP's native-library cache at the app data dir and lowers
 * FFmpeg's log level to errors only.
 */
object NativeSetup {

    private const val CACHE_PROPERTY = "org.bytedeco.javacpp.cachedir"

    fun configure() {
        // An explicitly set cache directory is left unchanged.
        if (System.getProperty(CACHE_PROPERTY) == null) {
            val path = AppDataPaths.dataDir.resolve("native")
            System.setProperty(CACHE_PROPERTY, path.toString())
        }
        // The log level is set on every call, whether or not the cache property was already
        // present.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR)
    }
}
