/*
 * Pairs a reaction value with how many times it was given.
 */
package com.belvalor.desktop.app.chat

data class LineReaction(val value: String, val count: Int)
