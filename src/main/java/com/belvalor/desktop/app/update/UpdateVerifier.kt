package com.belvalor.desktop.app.update

import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Version, manifest and signature checks for the self-update flow.
 *
 * Signatures are Ed25519.
 */
object UpdateVerifier {

    /** Parses `1.2.3` / `v1.2.3` into `[1,2,3]`. Returns null if any segment is not an integer. */
    fun parseVersion(version: String?): List<Int>? {
        val clean = version?.trim()?.removePrefix("v") ?: return null
        if (clean.isEmpty()) return null
        val parts = clean.split('.')
        // The non-local return makes the whole parse null on the first bad segment; "1..2" and
        // "1.2-beta" both fail.
        val nums = parts.map { it.toIntOrNull() ?: return null }
        return nums
    }

    /** True when [current] is strictly newer than [candidate]. Unparseable → false. */
    fun isNewerVersion(current: String?, candidate: String): Boolean {
        val cur = parseVersion(current) ?: return false
        val cand = parseVersion(candidate) ?: return false
        val len = maxOf(cur.size, cand.size)
        for (i in 0 until len) {
            // Missing segments count as 0, so "1.2" and "1.2.0" compare equal and neither is
            // newer.
            val c = cur.getOrElse(i) { 0 }
            val n = cand.getOrElse(i) { 0 }
            if (c != n) return c > n
        }
        return false // equal
    }

    /**
     * True when the release's minimum version is strictly newer than [currentVersion], so the
     * update is required.
     */
    fun isUpdateRequired(manifest: UpdateManifest, currentVersion: String): Boolean =
        isNewerVersion(manifest.minimumVersion, currentVersion)

    /**
     * Validates everything checkable before a download. Returns null when OK, or a stable reason
     * key (one of: bad version, bad url, not https, bad hash, bad size) otherwise.
     */
    fun validateManifest(manifest: UpdateManifest, requireHttps: Boolean): String? {
        if (parseVersion(manifest.version) == null) return "bad version"
        // A null url becomes an empty string, which still parses as a URI with no host and is
        // rejected on the next checks.
        val uri = runCatching { URI(manifest.url ?: "") }.getOrNull() ?: return "bad url"
        if (requireHttps && uri.scheme != "https") return "not https"
        // Applies even when https is not required, so relative or schemeless URLs always fail.
        if (uri.host.isNullOrBlank()) return "not https"
        val sha = manifest.sha256 ?: ""
        // Exactly 64 hex digits, which is a SHA-256 digest; either letter case passes here, while
        // computeSha256 produces lowercase.
        if (sha.length != 64 || !sha.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return "bad hash"
        // A missing size counts as 0 and is rejected.
        if ((manifest.size ?: 0L) <= 0L) return "bad size"
        return null
    }

    /** Notes picked by locale, falling back to English, then any available, then empty. */
    fun getLocalizedNote(manifest: UpdateManifest, lang: String): String {
        val notes = manifest.notes ?: emptyMap()
        // A blank note under the requested language still wins, because only a missing key falls
        // through.
        return notes[lang] ?: notes["en"] ?: notes.values.firstOrNull().orEmpty()
    }

    /** Verifies an Ed25519 signature over [data]. Returns false on ANY parse/format error (never throws). */
    fun verifySignature(data: ByteArray, signatureB64: String, publicKey: PublicKey): Boolean =
        runCatching {
            // A missing Ed25519 provider, a bad key or bad Base64 all end up as false through
            // runCatching.
            Signature.getInstance("Ed25519").apply {
                initVerify(publicKey)
                update(data)
            }.verify(Base64.getDecoder().decode(signatureB64.trim()))
        }.getOrDefault(false)

    /** Parses a Base64 X.509 (SubjectPublicKeyInfo) Ed25519 public key. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun parsePublicKey(b64: String): PublicKey =
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64.trim())))

    /** Streams [file] and returns its lowercase hex SHA-256. */
    fun computeSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte is formatted as two lowercase hex digits, for example 0x0a gives "0a".
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /** The local file name the installer is saved under. */
    fun getInstallerName(manifest: UpdateManifest): String = "Pickle-${manifest.version}.exe"
}
