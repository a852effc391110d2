package com.belvalor.desktop.app.search

/** A unified, searchable world/server entry — local worlds + global
 *  servers merged into one list. */
data class WorldHit(val key: String, val name: String, val detail: String)
