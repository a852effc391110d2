package com.belvalor.shared.data.network

// An XP mission with its progress and state.
data class XpMission(
    val key: String = "",
    val kind: String = "auto",
    val target: Int = 0,
    val xp: Int = 0,
    val url: String = "",
    val perLevel: Boolean = false,
    val param: Int = 0,
    val progress: Int = 0,
    val claimed: Boolean = false,
    val visited: Boolean = false,
    val done: Boolean = false
)
