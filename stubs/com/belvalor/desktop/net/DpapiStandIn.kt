// Stand-in for Windows DPAPI (crypt32 CryptProtectData / CryptUnprotectData behind SessionCiphers),
// which cannot load off Windows. It does not encrypt: the session and trust files are written as
// they are, so they are only as safe as the data folder's permissions.
package com.belvalor.desktop.net

/**
 * decode returns DPAPI-sealed bytes unchanged, where CryptUnprotectData would decrypt them.
 */
object DpapiStandIn : PayloadCodec {
    override fun encode(bytes: ByteArray): ByteArray = bytes.copyOf()
    override fun decode(bytes: ByteArray): ByteArray = bytes.copyOf()
}

/** The codec for SessionStore and TokenStore: DPAPI on Windows, the stand-in elsewhere. */
fun sessionCodec(): PayloadCodec =
    if (System.getProperty("os.name").orEmpty().startsWith("Windows")) SessionCiphers else DpapiStandIn
