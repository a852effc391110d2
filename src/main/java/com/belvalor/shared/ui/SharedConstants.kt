/*
 * Holds the shared stream chat length limit, set to 126.
 */
package com.belvalor.shared.ui

const val STREAM_CHAT_MAX_LENGTH = 126
