package com.belvalor.desktop.app

/**
 * A post waiting for the feed composer: its text and optional extra content.
 */
data class Tab(val text: String, val extraContent: String? = null)
