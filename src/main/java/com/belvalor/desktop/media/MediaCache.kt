/*
 * Keeps a local copy of remote media. getCachedFile maps the URL to a file named by its SHA-256
 * hash in the data folder's media_cache directory, returns that file if it exists and is
 * non-empty, and otherwise downloads it with a shared OkHttp client. All disk and network work
 * runs on the IO dispatcher.
 */
package com.belvalor.desktop.media

import com.belvalor.desktop.core.AppDataPaths
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads remote media once into the data folder and hands out the local file. */
object MediaCache {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first use; mkdirs creates the folder when it is missing.
     */
    private val folder: File by lazy { AppDataPaths.dataDir.resolve("media_cache").toFile().apply { mkdirs() } }

    suspend fun getCachedFile(url: String): File = withContext(Dispatchers.IO) {
        val file = File(folder, cacheName(url))
        // An empty file counts as missing and is fetched again.
        if (file.isFile && file.length() > 0) return@withContext file
        // Written under a temporary name first, so a failed download never looks cached.
        val part = File.createTempFile(file.name, ".part", folder)
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            // Concurrent downloads of the same URL each write their own temp file, and the last
            // move replaces the earlier ones.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file no longer exists, so this only removes a
            // partial download.
            part.delete()
        }
        file
    }

    /**
     * The same URL always gives the same 64-character hex name.
     */
    private fun cacheName(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
