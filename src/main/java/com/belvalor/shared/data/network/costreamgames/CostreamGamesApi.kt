/*
 * Retrofit suspend endpoints for a stream's co-stream game: read the current game, propose one, or
 * apply an action to an existing one; every call returns the game snapshot inside ApiEnvelope.
 */
package com.belvalor.shared.data.network.costreamgames

import com.belvalor.shared.data.network.ApiEnvelope
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CostreamGamesApi {
    @GET("api/v1/streams/{streamId}/costream/game")
    suspend fun costreamGame(@Path("streamId") streamId: Long): ApiEnvelope<CostreamGameSnapshot>

    /**
     * Calling without a body sends the defaults of ProposeCostreamGameBody, a tug_of_war kind with
     * zero duration.
     */
    @POST("api/v1/streams/{streamId}/costream/game")
    suspend fun proposeCostreamGame(
        @Path("streamId") streamId: Long,
        @Body body: ProposeCostreamGameBody = ProposeCostreamGameBody(),
    ): ApiEnvelope<CostreamGameSnapshot>

    /** Performs the given `action` on a co-stream game. */
    @POST("api/v1/streams/{streamId}/costream/game/{gameId}/{action}")
    suspend fun actOnCostreamGame(
        @Path("streamId") streamId: Long,
        @Path("gameId") gameId: Long,
        @Path("action") action: String,
        @Body body: GameVoteBody = GameVoteBody(),
    ): ApiEnvelope<CostreamGameSnapshot>
}
