/*
 * Keeps a small map of string tokens in memory and mirrors it to one file encoded through a
 * PayloadCodec. The map is read once at construction; after that getToken reads it and putToken
 * replaces it under one lock, and each put rewrites the whole file. Keys are trimmed and
 * lowercased on both paths, so " Main " and "main" name the same entry.
 */
package com.belvalor.desktop.net

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * File-backed, tolerant store. Missing or corrupt JSON simply means "no stored tokens".
 */
class TokenStore(
    private val file: Path,
    private val crypto: PayloadCodec = SessionCiphers,
) {

    private val gson = Gson()
    private val lock = Any()
    private var tokens: Map<String, String> = loadTokens()

    /**
     * Blank stored values, which can only come from a loaded file since putToken refuses them,
     * read as null.
     */
    fun getToken(key: String): String? =
        synchronized(lock) { tokens[normalizeKey(key)]?.takeIf { it.isNotBlank() } }

    fun putToken(key: String, token: String): Any =
        synchronized(lock) {
            // A failed save is swallowed, leaving the new token in memory while the file keeps its
            // previous contents.
            if (!key.isBlank() && !token.isBlank()) {
                tokens = tokens + (normalizeKey(key) to token)
                runCatching { saveTokens() }
            }
            Unit
        }

    private fun loadTokens(): Map<String, String> {
        return runCatching {
            gson.fromJson(String(crypto.decode(Files.readAllBytes(file)), Charsets.UTF_8), TrustFile::class.java)
                .tokens
                .orEmpty()
        }.getOrElse { emptyMap() }
    }

    // Writes to a sibling temp file first, then atomically replaces the real file.
    private fun saveTokens() {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.write(temp, crypto.encode(gson.toJson(TrustFile(tokens)).toByteArray(Charsets.UTF_8)))
        Files.move(
            temp,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun normalizeKey(key: String): String = key.trim().lowercase()

    /**
     * tokens is nullable because Gson leaves it unset when the key is absent from the JSON.
     */
    private data class TrustFile(val tokens: Map<String, String>? = null)
}
