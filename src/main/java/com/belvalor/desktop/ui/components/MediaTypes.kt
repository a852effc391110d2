package com.belvalor.desktop.ui.components

import java.net.URLDecoder
import java.util.Locale

/**
 * Classifies a media URL by file extension.
 */
object MediaTypes {
    private val animatedImageExtensions = setOf("gif", "webp", "apng")

    private val videoExtensions = setOf("mp4", "webm", "mov", "m4v")

    /**
     * Returns the URL-decoded `key` query parameter if present (undecoded if
     * decoding fails), otherwise the URL without its query and fragment.
     */
    fun resolveMediaKey(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Only the query between '?' and '#' is searched; a URL without '?' yields an empty string
        // and falls through.
        val qs = url.substringAfter('?', "").substringBefore('#')
        // The first "key=" parameter wins; "key=" with an empty value yields an empty key rather
        // than the path.
        val fromKey = qs.split('&')
            .firstOrNull { it.startsWith("key=") }
            ?.removePrefix("key=")
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        return fromKey ?: url.substringBefore('?').substringBefore('#')
    }

    private fun extensionOf(url: String?): String {
        val bare = resolveMediaKey(url) ?: return ""
        val last = bare.substringAfterLast('/')
        // A name without a dot gives an empty extension, which matches neither set.
        return last.substringAfterLast('.', "").lowercase(Locale.ROOT)
    }

    fun isAnimatedImage(url: String?): Boolean = extensionOf(url) in animatedImageExtensions
    fun isVideo(url: String?): Boolean = extensionOf(url) in videoExtensions
}
