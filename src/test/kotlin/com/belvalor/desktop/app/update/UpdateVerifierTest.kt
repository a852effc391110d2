/*
 * Checks UpdateVerifier's helpers: manifest validation that returns null or a reason, version
 * comparison by numeric segments, and Ed25519 signature checks with a freshly generated key pair.
 */
package com.belvalor.desktop.app.update

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateVerifierTest {

    /**
     * A valid manifest with an https url, a 64-character hash and a size; each case changes one
     * field.
     */
    private val good = UpdateManifest("1.2.0", "https://host/app.exe", "a".repeat(64), 10L)

    @Test
    fun `a manifest must name https, a SHA-256 and a size`() {
        assertNull(UpdateVerifier.validateManifest(good, requireHttps = true))
        assertEquals("not https", UpdateVerifier.validateManifest(good.copy(url = "http://host/a.exe"), true))
        assertEquals("bad hash", UpdateVerifier.validateManifest(good.copy(sha256 = "abc"), true))
        assertEquals("bad size", UpdateVerifier.validateManifest(good.copy(size = null), true))
        assertEquals("bad version", UpdateVerifier.validateManifest(good.copy(version = "1.x"), true))
    }

    @Test
    fun `only a newer version counts and missing segments are zero`() {
        // 1.2 reads as 1.2.0, so 1.2.1 is newer; 1.10 against 1.10.1 compares 10 with 10 as
        // numbers, then the missing third segment as 0 against 1.
        assertTrue(UpdateVerifier.isNewerVersion("1.2.1", "1.2"))
        assertFalse(UpdateVerifier.isNewerVersion("1.2.0", "v1.2"))
        assertFalse(UpdateVerifier.isNewerVersion("1.10", "1.10.1"))
    }

    @Test
    fun `the signature is checked over the exact manifest bytes`() {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val data = """{"version":"1.2.0"}""".toByteArray()
        val sig = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(data)
            Base64.getEncoder().encodeToString(sign())
        }
        // The public key is passed as the base64 of its standard encoded form.
        val publicKey = UpdateVerifier.parsePublicKey(Base64.getEncoder().encodeToString(keys.public.encoded))
        assertTrue(UpdateVerifier.verifySignature(data, sig, publicKey))
        // One appended byte breaks the match, and a malformed signature string gives false instead
        // of an exception.
        assertFalse(UpdateVerifier.verifySignature(data + ' '.code.toByte(), sig, publicKey))
        assertFalse(UpdateVerifier.verifySignature(data, "not base64!", publicKey))
    }
}
