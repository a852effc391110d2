package com.belvalor.shared.data.network

/** Own stream statistics for a range; no caller reads its fields yet. */
class StreamStatsResponse
