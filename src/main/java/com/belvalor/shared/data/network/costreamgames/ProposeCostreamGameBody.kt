/*
 * Proposal request body; defaults to tug_of_war with zero duration.
 */
package com.belvalor.shared.data.network.costreamgames

import androidx.annotation.Keep

@Keep
data class ProposeCostreamGameBody(val kind: String = "tug_of_war", val durationSeconds: Int = 0)
