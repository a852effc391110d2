package stubs.backend

import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Signed access tokens (HS256 JWTs), password hashes, one-time codes and TOTP checks. */
internal object Secrets {
    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also(random::nextBytes)
    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
    private val urlDecoder = Base64.getUrlDecoder()

    class Claims(val userId: String, val sessionId: String, val expiresAt: Instant)

    fun token(bytes: Int = 32): String = ByteArray(bytes).also(random::nextBytes).let(urlEncoder::encodeToString)

    fun digits(count: Int): String = buildString { repeat(count) { append(random.nextInt(10)) } }

    fun accessToken(userId: String, sessionId: String, expiresAt: Instant): String {
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val payload = Json.gson.toJson(
            mapOf(
                "sub" to userId,
                "sid" to sessionId,
                "iat" to Instant.now().epochSecond,
                "exp" to expiresAt.epochSecond,
            ),
        )
        val unsigned = urlEncoder.encodeToString(header.toByteArray()) + "." +
            urlEncoder.encodeToString(payload.toByteArray())
        return unsigned + "." + urlEncoder.encodeToString(hmac("HmacSHA256", jwtKey, unsigned.toByteArray()))
    }

    /** Null unless the signature is this process's and the token has not expired. */
    fun verifyAccessToken(token: String): Claims? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = hmac("HmacSHA256", jwtKey, (parts[0] + "." + parts[1]).toByteArray())
        if (!MessageDigest.isEqual(expected, urlDecoder.decode(parts[2]))) return null
        val payload = JsonParser.parseString(String(urlDecoder.decode(parts[1]))).asJsonObject
        val expiresAt = Instant.ofEpochSecond(payload["exp"].asLong)
        if (!expiresAt.isAfter(Instant.now())) return null
        Claims(payload["sub"].asString, payload["sid"].asString, expiresAt)
    }.getOrNull()

    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return urlEncoder.encodeToString(salt) + ":" + urlEncoder.encodeToString(pbkdf2(password, salt))
    }

    fun passwordMatches(password: String, stored: String): Boolean {
        val (salt, hash) = stored.split(':').map(urlDecoder::decode)
        return MessageDigest.isEqual(hash, pbkdf2(password, salt))
    }

    /** RFC 6238 with 30-second steps and 6 digits; one step of clock drift either way is allowed. */
    fun totpMatches(secret: ByteArray, code: String, now: Instant = Instant.now()): Boolean {
        val step = now.epochSecond / 30
        return (step - 1..step + 1).any { totp(secret, it) == code }
    }

    fun totp(secret: ByteArray, step: Long): String {
        val mac = hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(step).array())
        val offset = mac.last().toInt() and 0x0f
        val value = ByteBuffer.wrap(mac, offset, 4).int and 0x7fffffff
        return (value % 1_000_000).toString().padStart(6, '0')
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256))
            .encoded

    private fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(algorithm).apply { init(SecretKeySpec(key, algorithm)) }.doFinal(data)
}
