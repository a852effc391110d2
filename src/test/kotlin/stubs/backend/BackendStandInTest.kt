package stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendStandInTest {
    private val server = BackendStandIn.start(staff = mapOf("boss" to "admin"))
    private val http = OkHttpClient()

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun `sign up with the mailed code, sign in, load me and open the socket`() {
        val email = "boss@example.com"
        assertEquals(204, call("POST", "auth/email/code", """{"email":"$email","languageCode":"en"}""").first)
        val code = server.log.lastEmailCode(email)
        assertEquals(204, call("POST", "auth/email/verify", """{"email":"$email","code":"$code"}""").first)
        val (status, signedUp) = call(
            "POST",
            "auth/register",
            """{"displayName":"Boss","email":"$email","password":"secret1","username":"@boss","avatarId":"a",
                "coverId":"c","birthDate":"2000-01-31","countryCode":"DE","languageCode":"en","acceptedTerms":true}""",
        )
        assertEquals(200, status)
        assertEquals("admin", signedUp["data"].asJsonObject["user"].asJsonObject["role"].asString)

        val (wrong, error) = call("POST", "auth/login", """{"email":"$email","password":"nope"}""")
        assertEquals(401 to "invalid_credentials", wrong to error["error"].asJsonObject["code"].asString)
        assertEquals(4, error["error"].asJsonObject["details"].asJsonObject["attemptsLeft"].asInt)

        val token = call("POST", "auth/login", """{"email":"@BOSS","password":"secret1"}""")
            .second["data"].asJsonObject["accessToken"].asString
        assertEquals("@boss", call("GET", "me", token = token).second["data"].asJsonObject["username"].asString)
        assertEquals(401, call("GET", "me", token = token.dropLast(2) + "xx").first)

        val frames = LinkedBlockingQueue<String>()
        val socket = http.newWebSocket(
            Request.Builder().url(server.baseUrl.replace("http", "ws") + "api/v1/ws")
                .header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames += text
                }
            },
        )
        assertEquals("""{"type":"ready"}""", frames.poll(5, TimeUnit.SECONDS))
        socket.close(1000, null)
    }

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val request = Request.Builder()
            .url(server.baseUrl + "api/v1/" + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        return http.newCall(request).execute().use { response: Response ->
            val text = response.body?.string().orEmpty()
            response.code to if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        }
    }
}
