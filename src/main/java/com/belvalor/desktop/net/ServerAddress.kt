/*
 * Reads the pickle.server property once, and that value overrides the default base URL each caller
 * passes in.
 */
package com.belvalor.desktop.net

/**
 * The backend address. `-Dpickle.server=http://127.0.0.1:PORT/` points the program, and the hosts
 * that serve its media and art, at that server; without it each keeps its own default.
 */
object ServerAddress {
    private val configured: String? by lazy {
        System.getProperty("pickle.server")?.takeIf { it.isNotBlank() }?.trimEnd('/')?.plus("/")
    }

    fun baseUrl(default: String): String = configured ?: default
}
