package com.belvalor.desktop.app

/** A milestone the player has reached. */
data class ReachedAchievement(val name: String, val title: String, val rarity: String)
