package com.belvalor.shared.data.network

// ── 社区频道 ──

data class CommunityTopicRequest(
    val name: String,
    val icon: String,
    val color: String,
    val readOnly: Boolean,
    val slowModeSeconds: Int,
)
