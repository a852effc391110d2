/*
 * Wraps the PickleApi voice-call endpoints so callers get plain results instead of exceptions or
 * raw Retrofit responses. Most methods turn failures into null or false. start and accept go
 * through the private call helper, which yields a typed VoiceCall holding either the data or an
 * error code. The class holds no state beyond the api it wraps.
 */
package com.belvalor.shared.data.network

import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * Voice-call REST calls on [PickleApi].
 */
class CallApi(private val api: PickleApi) {
    // beforeId is forwarded as the paging cursor; null fetches the latest page.
    suspend fun history(beforeId: Long? = null): List<CallHistoryItem>? = runCatching {
        // A thrown failure gives null, while a missing body gives an empty list, so callers can
        // tell an error from no history.
        api.callHistory(beforeId).body()?.data ?: emptyList()
    }.getOrNull()

    suspend fun start(userId: String, device: String): VoiceCall<CallResponse> = call {
        api.startCall(StartCallRequest(userId, device))
    }

    suspend fun accept(callId: Long, device: String): VoiceCall<CallResponse> = call {
        api.acceptCall(callId, AnswerCallRequest(device))
    }

    /**
     * Both decline and end give false when the request throws or the status is not 2xx.
     */
    suspend fun decline(callId: Long): Boolean = runCatching { api.declineCall(callId).isSuccessful }.getOrDefault(false)
    suspend fun end(callId: Long): Boolean = runCatching { api.endCall(callId).isSuccessful }.getOrDefault(false)
    suspend fun current(): CallInfoDto? = runCatching { api.currentCall().body()?.data?.call }.getOrNull()

    /**
     * Full current-call answer (unlike [current], which keeps only the call). A non-successful response or a
     * failure gives null; a successful response without data gives an empty [CurrentCallResponse].
     */
    suspend fun currentAnswer(): CurrentCallResponse? = runCatching {
        val r = api.currentCall()
        if (!r.isSuccessful) return null
        r.body()?.data ?: CurrentCallResponse()
    }.getOrNull()
    suspend fun ice(callId: Long): CallIceResponse? = runCatching { api.callIce(callId).body()?.data }.getOrNull()

    suspend fun signal(callId: Long, request: CallSignalRequest): Boolean =
        runCatching { api.callSignal(callId, request).isSuccessful }.getOrDefault(false)

    /**
     * Keepalive. A 410 response is read as peerLink="gone"; a failure gives null.
     */
    suspend fun beat(callId: Long, request: CallBeatRequest): CallBeatResponse? = runCatching {
        val r = api.callBeat(callId, request)
        // A 410 is checked first and read from the status code alone; any other status gives the
        // body's data, or null when there is none.
        if (r.code() == 410) CallBeatResponse(peerLink = GONE) else r.body()?.data
    }.getOrNull()

    /** Maps the envelope to a typed [VoiceCall], reading the error code from the error body. */
    private suspend inline fun call(block: suspend () -> Response<ApiEnvelope<CallResponse>>): VoiceCall<CallResponse> =
        try {
            val res = block()
            val data = res.body()?.data
            // A 2xx with no data also becomes Failed, with a code such as "http_200".
            if (res.isSuccessful && data != null) {
                VoiceCall.Ok(data)
            } else {
                val errBody = runCatching { res.errorBody()?.string() }.getOrNull().orEmpty()
                val code = runCatching {
                    // Expects {"error":{"code":...}}. Non-JSON or a missing key throws here and
                    // gives null.
                    JsonParser.parseString(errBody).asJsonObject.getAsJsonObject("error").get("code").asString
                }.getOrNull()
                // For example, a 409 whose body cannot be parsed becomes "http_409".
                VoiceCall.Failed(code ?: "http_${res.code()}")
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a "network" failure.
            throw e
        } catch (e: Exception) {
            VoiceCall.Failed(code = "network", message = e.message.orEmpty())
        }

    companion object {
        const val GONE = "gone"
    }
}
