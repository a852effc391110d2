/*
 * Retrofit endpoints that open a viewer session for a stream by posting an offer body, and close
 * it by session id.
 */
package com.belvalor.shared.data.network.playback

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

interface ViewerWhepApi {
    /**
     * The raw response lets callers read status, headers and body themselves.
     */
    @POST("api/v1/streams/{streamId}/whep")
    suspend fun createViewerWhep(
        @Path("streamId") streamId: Long,
        @Body offer: RequestBody
    ): Response<ResponseBody>

    @DELETE("api/v1/streams/{streamId}/whep/{sessionId}")
    suspend fun closeViewerWhep(
        @Path("streamId") streamId: Long,
        @Path("sessionId") sessionId: String
    ): Response<Unit>
}
