package com.belvalor.shared.data.network

// ── Upload completion ───────────────────────────────────────────────────────

data class CompleteUploadRequest(
    val mediaId: String,
    val sizeBytes: Long,
)
