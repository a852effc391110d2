/*
 * Request body carrying a choice and round for game actions.
 */
package com.belvalor.shared.data.network.costreamgames

import androidx.annotation.Keep

@Keep
data class GameVoteBody(val choice: Int = 0, val round: Int = 0)
