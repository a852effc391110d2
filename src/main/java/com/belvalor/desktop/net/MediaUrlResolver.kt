/*
 * Turns raw media references into URLs the client can load: blank input becomes null, absolute
 * http or https values pass through unchanged, and anything else is treated as a key and
 * URL-encoded into the server's media endpoint. Post resolution applies the same rule to the
 * post's own fields, each media item and each comment, and isVideo classifies media by MIME type,
 * falling back to URL text.
 */
package com.belvalor.desktop.net

import com.belvalor.shared.domain.model.Post
import com.belvalor.shared.domain.model.PostComment
import com.belvalor.shared.domain.model.PostMedia
import com.belvalor.shared.domain.model.withSafeCollections
import java.net.URLEncoder

object MediaUrlResolver {
    fun resolveMediaUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return value
        val base = ServerAddress.baseUrl("https://app.example/").trimEnd('/')
        // The base is trimmed of trailing slashes to avoid a double slash; the key is
        // form-encoded, so "a b/c.png" becomes "key=a+b%2Fc.png".
        return base + "/api/v1/media?" + "key=" + URLEncoder.encode(value, "UTF-8")
    }

    fun resolvePostMedia(post: Post): Post {
        val clean = post.withSafeCollections()
        // An unresolvable item uri becomes an empty string rather than null, while a thumbnail may
        // resolve to null.
        val media = clean.media.map { it.copy(uri = resolveMediaUrl(it.uri).orEmpty(), thumbnailUri = resolveMediaUrl(it.thumbnailUri)) }
        return clean.copy(
            mediaUri = resolveMediaUrl(clean.mediaUri),
            thumbnailUri = resolveMediaUrl(clean.thumbnailUri),
            media = media,
            comments = clean.comments.map { resolveCommentMedia(it) },
        )
    }

    fun resolveCommentMedia(comment: PostComment): PostComment {
        return comment.copy(mediaUri = resolveMediaUrl(comment.mediaUri))
    }

    fun isVideo(uri: String, mimeType: String): Boolean {
        if (mimeType.startsWith("video/", ignoreCase = true)) return true
        // Any non-blank, non-video MIME type is final; only a blank type falls through to matching
        // the URL text.
        if (mimeType.isNotBlank()) return false
        val clean = uri.substringBefore('?').lowercase()
        val query = uri.substringAfter('?', "").lowercase()
        // Path and query are lowercased and joined, so a marker in either part counts.
        val combined = "$clean $query"
        return listOf("", "", "", "").any { combined.contains(it) }
    }
}
