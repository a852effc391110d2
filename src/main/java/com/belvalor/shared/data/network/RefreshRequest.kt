package com.belvalor.shared.data.network

// ── Auth request bodies ───────────────────────────────────────────────────────

data class RefreshRequest(val refreshToken: String)
