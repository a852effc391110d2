/*
 * Turns each voice endpoint of PickleApi into a VoiceCall result, so callers get Ok with a value
 * or Failed with a code instead of handling HTTP responses and exceptions. JSON endpoints cast the
 * body's data field to the expected type. SDP endpoints send raw offer text and get the answer
 * string back through sdp. Non-2xx responses get a code from errorCode, and thrown exceptions
 * become Failed("network", message). Session operations are addressed by a string key instead of
 * community and channel ids.
 */
package com.belvalor.shared.data.network

import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

class VoiceApi(private val api: PickleApi) {
    suspend fun channels(communityId: Long): VoiceCall<List<VoiceChannelDto>> {
        return try {
            val response = api.voiceChannels(communityId)
            // A data value of some other type makes this cast throw ClassCastException, which the
            // Exception branch below turns into a network failure.
            val payload = response.body()?.data as VoiceChannelsResponse?
            val items = payload?.items.orEmpty()
            // A successful response with no body or no items yields Ok(emptyList()) rather than a
            // failure. The same holds for bans.
            if (response.isSuccessful) VoiceCall.Ok(items) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A null exception message becomes an empty string, so Failed always carries non-null
            // text.
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun create(communityId: Long, settings: VoiceChannelRequest): VoiceCall<VoiceChannelDto> {
        return try {
            val response = api.createVoiceChannel(communityId, settings)
            val channel = response.body()?.data as VoiceChannelDto?
            if (response.isSuccessful && channel != null) VoiceCall.Ok(channel) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun update(communityId: Long, channelId: Long, settings: VoiceChannelRequest): VoiceCall<Unit> {
        return try {
            val response = api.updateVoiceChannel(communityId, channelId, settings)
            // Only the status is checked here; any response body is ignored.
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun bans(communityId: Long): VoiceCall<List<VoiceBanDto>> {
        return try {
            val response = api.voiceBans(communityId)
            val payload = response.body()?.data as VoiceBansResponse?
            val items = payload?.items.orEmpty()
            if (response.isSuccessful) VoiceCall.Ok(items) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun ban(communityId: Long, request: VoiceBanRequest): VoiceCall<Unit> {
        return try {
            val response = api.banFromVoice(communityId, request)
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun unban(communityId: Long, banId: Long): VoiceCall<Unit> {
        return try {
            val response = api.unbanFromVoice(communityId, banId)
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun delete(communityId: Long, channelId: Long): VoiceCall<Unit> {
        return try {
            val response = api.deleteVoiceChannel(communityId, channelId)
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    /**
     * The device string is wrapped in a VoiceJoinRequest. As with create, success also requires a
     * non-null join payload.
     */
    suspend fun join(communityId: Long, channelId: Long, device: String): VoiceCall<VoiceJoinResponse> {
        return try {
            val response = api.joinVoiceChannel(communityId, channelId, VoiceJoinRequest(device))
            val join = response.body()?.data as VoiceJoinResponse?
            if (response.isSuccessful && join != null) VoiceCall.Ok(join) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    /**
     * Unlike the channel calls, leave, heartbeat and state address the session only by this key.
     */
    suspend fun leave(key: String): VoiceCall<Unit> {
        return try {
            val response = api.leaveVoice(VoiceSessionRequest(key))
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun heartbeat(key: String): VoiceCall<VoiceHeartbeatResponse> {
        return try {
            val response = api.voiceHeartbeat(VoiceSessionRequest(key))
            val heartbeat = response.body()?.data as VoiceHeartbeatResponse?
            if (response.isSuccessful && heartbeat != null) VoiceCall.Ok(heartbeat) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun state(key: String, muted: Boolean, deafened: Boolean): VoiceCall<Unit> {
        return try {
            // The same VoiceSessionRequest type carries the mute and deafen flags here, while
            // leave and heartbeat pass only the key.
            val response = api.voiceState(VoiceSessionRequest(key, muted, deafened))
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    /**
     * The target user is a String id, while community and channel ids are Long.
     */
    suspend fun serverMute(
        communityId: Long,
        channelId: Long,
        userId: String,
        muted: Boolean,
    ): VoiceCall<Unit> {
        return try {
            val response = api.serverMuteVoice(communityId, channelId, userId, VoiceMuteRequest(muted))
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    suspend fun disconnect(communityId: Long, channelId: Long, userId: String): VoiceCall<Unit> {
        return try {
            val response = api.disconnectVoiceMember(communityId, channelId, userId)
            if (response.isSuccessful) VoiceCall.Ok(Unit) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    /**
     * The offer goes out as a raw body typed application/sdp, and the answer text comes back as
     * the Ok value.
     */
    suspend fun publish(key: String, offer: String): VoiceCall<String> =
        sdp { api.publishVoice(key, offer.toRequestBody(SDP)) }

    suspend fun listen(key: String, targetKey: String, offer: String): VoiceCall<String> =
        sdp { api.listenVoice(key, targetKey, offer.toRequestBody(SDP)) }

    suspend fun shareScreen(key: String, offer: String): VoiceCall<String> =
        sdp { api.shareVoiceScreen(key, offer.toRequestBody(SDP)) }

    /**
     * Unlike the other calls, this reports only a Boolean. Any non-2xx status or any thrown
     * exception gives false, and no error code is returned.
     */
    suspend fun stopScreen(key: String): Boolean = runCatching {
        api.stopVoiceScreen(key).isSuccessful
    }.getOrDefault(false)

    suspend fun watchScreen(key: String, targetKey: String, offer: String): VoiceCall<String> =
        sdp { api.watchVoiceScreen(key, targetKey, offer.toRequestBody(SDP)) }

    // Sends an SDP offer and expects a non-blank SDP answer in the response body.
    private suspend fun sdp(block: suspend () -> Response<ResponseBody>): VoiceCall<String> {
        return try {
            val response = block()
            // string() consumes the body, so it is read exactly once here.
            val answer = response.body()?.string()
            // A blank answer counts as failure even on 2xx. For example, a 204 with an empty body
            // becomes Failed("http_204").
            if (response.isSuccessful && !answer.isNullOrBlank()) VoiceCall.Ok(answer) else VoiceCall.Failed(errorCode(response))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            VoiceCall.Failed("network", error.message.orEmpty())
        }
    }

    // Reads error.code from a JSON error body, falling back to the HTTP status code.
    private fun errorCode(response: Response<*>): String {
        // Reading the error body can throw or return null. Either case becomes an empty string,
        // which then fails to parse and falls through to the status code.
        val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
        return runCatching {
            // Gson parses an empty string to JsonNull, so asJsonObject throws and the fallback
            // applies. The fallback is also used when error is not an object, when code is absent,
            // or when code is JSON null. For example, {"error":{"code":"banned"}} with status 403
            // gives "banned". A plain-text 403 body gives "http_403".
            JsonParser.parseString(raw).asJsonObject
                .getAsJsonObject("error")
                ?.get("code")
                ?.asString
        }.getOrNull() ?: "http_${response.code()}"
    }

    private companion object {
        /**
         * The media type is built once and shared by all SDP request bodies.
         */
        val SDP = "application/sdp".toMediaType()
    }
}
